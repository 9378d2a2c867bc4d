package com.MideDor.getthere;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.MideDor.ui.Speak;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Activity for use when navigation has started, and the user wants to add exclusions into the route

public class AddExclusionsActivity  
	extends ReviseDirectionsActivity {

	/**
	 * Request code for the yes/no question asked on Back. Any other code falls through to the
	 * superclass in onActivityResult(), so it must not clash with codes the superclass handles.
	 */
	static final int YN_GOTO_CANCEL_EXCLUSIONS = 461;

	public BlacklistManager getBlacklistManager() { return Navigation.getBlacklistManager(); }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// may need to inform the blacklist manager about the map database
		MapDatabase mapDatabase = getMapDatabase();
		BlacklistManager BM = getBlacklistManager();
		// The blacklist manager is shared through Navigation, so this hands the same instance the
		// map database that this activity uses.
		BM.setMapDatabase(mapDatabase);
	} // end onCreate()

	@Override
	public void moreDataInitialization(HashMap<String,Object> row, long streetID) {
		BlacklistManager BM = getBlacklistManager();
		// Records whether the street was already excluded when the row data was built.
		boolean excluded = BM.isStreetOnBlacklist(streetID);
		row.put("StreetIsExcluded", excluded);
	} // end moreDataInitialization()
	
	@Override
	public SimpleAdapter makeAdapter(List<HashMap<String,Object>> data) {
		// Binds StreetName and StreetID to their TextViews. getView() later reads the street ID
		// back from the ID view's text, so that binding must stay.
		return new AddExclusionsAdapter(
				this, getBlacklistManager() ,
				data, R.layout.add_exclusions_list_item, 
				new String[]{"StreetName", "StreetID"},
				new int[]{R.id.directions_street_name, R.id.directions_street_id} );
	}
	
	public class AddExclusionsAdapter 
		extends SimpleAdapter{

			protected BlacklistManager mBlacklistManager;

			 /**
			  * Constructor
			  */
			public AddExclusionsAdapter(
						Context context, BlacklistManager BM,
						List<? extends Map<String,?>> data, int resource, 
						String[] from, int[] to  ){
				super(context, data, resource, from, to); // call super constructor
				setBlacklistManager(BM);
			}
			
			/**
			 * Get a View that displays the data at the specified position in the data set.
			 * In our case, the row has two pieces of information:
			 *   -- name of a street
			 *   -- ID of the street
			 *   
			 *   @param  position The position of the item within the adapter's data set of the item whose view we want. 
			 *   @param  convertView The old view to reuse, if possible. Note: You should check that this view is non-null 
			 *              and of an appropriate type before using. If it is not possible to convert this view to display 
			 *              the correct data, this method can create a new view.
			 *   @param  parent The parent that this view will eventually be attached to
			 *   @return A View corresponding to the data at the specified position. 
			 */
			@Override
			public View getView( int position, View convertView, ViewGroup parent ) {
				// first, make the super class call:
				View rowGroup = super.getView(position, convertView, parent);
				
				// each row consists of:  Street name, exclude button
				// The super.getView() routine will have made sure that the street name is displayed
				// within its TextView.
				String streetName = null;
				String streetDescription = null;
				View childView = rowGroup.findViewById(R.id.directions_street_name);
				if ( (childView != null) && (childView instanceof TextView) ) {
					TextView textView = (TextView)childView;
					streetName = textView.getText().toString();
					NavMessage buttonDesc = new NavMessage(R.string.button_desc_add_exclusion);
					buttonDesc.addParameter(streetName);
					streetDescription = buttonDesc.getText(AddExclusionsActivity.this);
					
				} // end if
				
				Long streetIDval = null;
				childView = rowGroup.findViewById(R.id.directions_street_id);
				if ( (childView != null) && (childView instanceof TextView) ) {
					TextView textView = (TextView)childView;
					String theID = textView.getText().toString();
					// If the text is not a valid long, streetIDval stays null. The blacklist check
					// is then skipped, the button is shown and no click listener is attached here.
					try { streetIDval = Long.parseLong(theID); } catch (Exception e) {};
				} // end if
				
				childView = rowGroup.findViewById(R.id.directions_button_exclude);
				if ( (childView != null) && (childView instanceof Button) ) {
					Button button = (Button)childView;
					// The blacklist is checked live on every getView() call, so a street excluded
					// by a click shows as excluded after notifyDataSetChanged().
					if ((streetIDval != null) && getBlacklistManager().isStreetOnBlacklist(streetIDval)) {
						// make this "button" disappear from view, yet still fill up space:
						button.setVisibility( View.INVISIBLE );
						// but replace it with text telling the user the street is (now) excluded:
						NavMessage msg = new NavMessage(R.string.street_now_excluded);
						msg.addParameter(streetName);
						String content = msg.getText(AddExclusionsActivity.this);
						// The row's description replaces the hidden button, so screen readers
						// announce that the street is excluded.
						rowGroup.setContentDescription( content );
					}
					else {
						// make this button visible to the user and let them click on it:
						button.setVisibility( View.VISIBLE );
						rowGroup.setContentDescription( null ); // go with the default
						if (streetDescription != null) {
							button.setContentDescription(streetDescription);
						}
						if (streetIDval != null) {
							View.OnClickListener listener = makeExcludeStreetClickListener(streetIDval, streetName);
							button.setOnClickListener( listener );
						}
					}
				} // end if
								
				return rowGroup;

			} // end getView()
			
			public View.OnClickListener makeExcludeStreetClickListener(long streetID, String streetName) {
				return new ExcludeStreetClickListener(streetID, streetName);
			}
			
			public class ExcludeStreetClickListener implements View.OnClickListener {
				protected long mStreetID;
				protected String mStreetName;
				
				public ExcludeStreetClickListener(long theStreetID, String theStreetName) {
					mStreetID = theStreetID;
					mStreetName = theStreetName;
				} // end constructor
				
				@Override
				public void onClick(View v) {
					// add the street to the Blacklist:
					getBlacklistManager().addStreetToBlacklist(mStreetID, true);
					// compose the message for the user:
					NavMessage msg = new NavMessage(R.string.street_now_excluded);
					msg.addParameter(mStreetName);
					Speak.speakText(AddExclusionsActivity.this, msg.getText(AddExclusionsActivity.this));
					// update the view's contents:
					AddExclusionsAdapter.this.notifyDataSetChanged();
				} // end onClick()
				
			} // end class ExcludeStreetClickListener
			
			public BlacklistManager getBlacklistManager() {	return mBlacklistManager; }
			public void setBlacklistManager(BlacklistManager bm) { mBlacklistManager = bm; }
			
		} // end class AddExclusionsAdapter  

	
	@Override
	public void onBackPressed() {
		//determine if any street names are on the excluded list
		
		BlacklistManager BM = BlacklistManager.getBlacklistManager();
		// With no exclusions there is nothing to cancel, so the question is skipped and the route
		// is recomputed straight away.
		if (BM.isBlacklistEmpty()) {
			dontGoToCancelExclusions();
		}
		else {
			// present to the user a Dialog asking the user whether they want to
		    // cancel any of the exclusions:
			int question = R.string.qCancelExclusions;
			// The answer arrives in onActivityResult() under YN_GOTO_CANCEL_EXCLUSIONS.
			askYNquestion(question, YN_GOTO_CANCEL_EXCLUSIONS);
		} // end else
	} // end onBackPressed()
	
    public void gotoCancelExclusions() {
		// The user has indicated yes, they want to check out some exclusions:
	    Intent intent = getIntent();
		// If the extra is absent this defaults to true. The value is passed on unchanged to
		// CancelExclusionsActivity.
		boolean startingNav = intent.getBooleanExtra( "startingNav", true);
		// explicitly start next activity:
	    intent = new Intent(this, CancelExclusionsActivity.class);
	    intent.putExtra("startingNav", startingNav );
	    startActivity(intent);
    } // end gotoCancelExclusions()

	@Override
	public void dontGoToCancelExclusions() {
		// Calculate the updated route:  --- note that some updates may have been made
		generateRevisedRoute();
	} // end dontGoToCancelExclusions()

	/**
     * Note that this only happens when onBackPressed() has made a previous call to 
     * askYNquestion(), presenting a Dialog with the option of Yes and No.
     * Now control is returned back to this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		// Any result other than RESULT_OK, including a dismissed dialog, is treated as No: the
    		// exclusions are kept and the route is revised.
    		case YN_GOTO_CANCEL_EXCLUSIONS:
	            // Check which request we're responding to
	            if (resultCode == RESULT_OK) {
	                // The user picked YES.
	    			gotoCancelExclusions(); 
	            }
	            else {
    				// The user must have picked NO. Keep the exclusions and revise the route:
    				dontGoToCancelExclusions();
	            }
	            break;
	        default:
	        	super.onActivityResult(requestCode, resultCode, data);
    	} // end switch
       	
    } // end onActivityResult()
    
	@Override
	public int getTitleResource() {
		return R.string.title_add_exclusions;
	}

		
} // end class AddExclusionsActivity
