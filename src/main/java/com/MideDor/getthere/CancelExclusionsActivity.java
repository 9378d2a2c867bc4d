/*
 * Shows each excluded street by name with a cancel button. Cancelling removes the exclusion from
 * the shared BlacklistManager, speaks a confirmation and refreshes the list. Rows are built once
 * in onCreate and never removed, so a cancelled street stays listed; getView then hides its button
 * and describes the row as not excluded. Leaving with back asks for a revised route.
 */
package com.MideDor.getthere;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.MideDor.ui.Speak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CancelExclusionsActivity extends MyListActivity
{
	public final String KEY_STREET_NAME = "StreetName";
	public final String KEY_BLACKLIST_ITEM = "BlacklistItem";
	public final String KEY_STREET_ID = "StreetID";

	public BlacklistManager getBlacklistManager()
	{	return Navigation.getBlacklistManager();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{	super.onCreate( savedInstanceState );
		setTitle( R.string.title_cancel_exclusions );

		MapDatabase mapDatabase = getMapDatabase();

		final List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();

		List<OsmStreetChain> blacklist = getBlacklistManager().getStreetBlacklist();
		if( blacklist != null )
		{	for( OsmStreetChain blacklistItem : blacklist )
			{	String streetName = blacklistItem.getStreetName();
				HashMap<String, Object> entry = new HashMap<String, Object>();
				entry.put( KEY_STREET_NAME, streetName);
				entry.put( KEY_BLACKLIST_ITEM, blacklistItem );
				entries.add(entry);
			 }
		}
		
		SimpleAdapter adapter = new CancelExclusionsAdapter
				( this, getBlacklistManager(), entries, R.layout.street_blacklist_list_item,
					new String[] {KEY_STREET_NAME }, new int[] {R.id.blacklist_street_name } );
		setListAdapter( adapter );
	}	// end onCreate(Bundle)
	
	/**
	 * Doesn't call the superclass, so back runs generateRevisedRoute instead of the default
	 * handling.
	 */
	public void onBackPressed()
	{	generateRevisedRoute();
	}

	public class CancelExclusionsAdapter extends SimpleAdapter
	{	protected BlacklistManager mBlacklistManager;

		public CancelExclusionsAdapter(
				Context context,
				BlacklistManager blacklistManager,
				List<? extends Map<String, ?>> data,
				int resource,
				String[] from,
				int[] to)
		{	super
				( context
				, data
				, resource
				, from, to
				);
			setBlacklistManager( blacklistManager );
		}
		
		/**
		 * The street name is read back from the row's bound text view, not from the data map.
		 * Because rows are recycled, visibility, descriptions and the click listener are reset on
		 * every call for the current name.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{	View view;
			String streetName = null;

			view = super.getView( position, convertView, parent );

			View tv = view.findViewById( R.id.blacklist_street_name );
			if( tv != null )
			{	if( tv instanceof TextView )
				{	TextView streetNameTV = (TextView ) tv;
					streetName = streetNameTV.getText().toString();
				 }
			 }
			
			View cancelButtonView = view.findViewById( R.id.blacklist_button_cancel );
			if( cancelButtonView != null )
			{	if( cancelButtonView instanceof Button )
				{	Button cancelButton = (Button ) cancelButtonView;

					// The check is by name, so if several chains share a name the button stays
					// visible until all of them are cancelled.
					if( streetName != null && !getBlacklistManager().isStreetOnBlacklist( streetName ))
					{	cancelButton.setVisibility( View.INVISIBLE );
						NavMessage navMessage = new NavMessage ( R.string.street_not_excluded );
						navMessage.addParameter( streetName );
						String message = navMessage.getText( CancelExclusionsActivity.this );
						view.setContentDescription( message );
					}
					else
					{	cancelButton.setVisibility( View.VISIBLE );
						view.setContentDescription( null );
					}

					if( streetName != null )
					{	NavMessage navMessage = new NavMessage( R.string.button_desc_cancel_exclusion );
						navMessage.addParameter( streetName );
						String buttonDesc = navMessage.getText( CancelExclusionsActivity.this );
						cancelButton.setContentDescription( buttonDesc );

					 } // end if there's a string in the ArrayList
					
					View.OnClickListener clickListener = makeCancelStreetClickListener( streetName );
					cancelButton.setOnClickListener( clickListener );

				 }
			}
	        return view;
        }	// end getView()
		
		public View.OnClickListener makeCancelStreetClickListener( String streetName )
		{	return new CancelStreetClickListener( streetName );
		}
		
		public class CancelStreetClickListener implements View.OnClickListener 
		{	protected String mStreetName;
			
			public CancelStreetClickListener( String name )
			{	super();
				mStreetName = name;
			 }

			public void onClick( View v )
			{	NavMessage navMessage;
				
				getBlacklistManager().cancelStreetExclusion( mStreetName );
				navMessage = new NavMessage( R.string.street_not_excluded );
				navMessage.addParameter( mStreetName );
				Speak.speakText( CancelExclusionsActivity.this, navMessage.getText( CancelExclusionsActivity.this ) );

				// Redraws the rows so getView can hide this button now that the name is no longer
				// excluded.
				CancelExclusionsAdapter.this.notifyDataSetChanged();
			 }
		}// end class CancelStreetClickListener

		public BlacklistManager getBlacklistManager()
		{	return mBlacklistManager;
		}

		public void setBlacklistManager( BlacklistManager value )
		{	this.mBlacklistManager =  value;
		}
	}
}	// end CancelExclusionsActivity
