/*
 * Shows the route's steps as a list where each row gets an edit button, and pressing one prepares
 * a temporary Router for editing from that step. makeAdapter maps each row's street name, street
 * ID and start point ID into the edit list item layout. The adapter's getView reads those values
 * back from the bound TextViews to set the button's description and click listener. The listener
 * hands the start point ID to editRoute, which builds the Router from the route held for revision
 * and then opens EditRouteStepActivity.
 */
package com.MideDor.getthere;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.MideDor.routing.GTNode;
import com.MideDor.routing.Router;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the modify directions menu.
 * As with other directions menu's, this menu obtains its route from the Navigation object.
 */
public class ModifyDirectionsActivity extends ReviseDirectionsActivity {
	public ModifyDirectionsActivity() {
	}
	
	/**
	 * Does not call super, so the default back handling is replaced by readyToStartNavigation.
	 */
	@Override
	public void onBackPressed() {
		// Indicates that navigation can now be started again with the updated route.
		readyToStartNavigation();
	}
	
	
	@Override
	public int getTitleResource() {
		return R.string.title_modify_directions;
	}

	/*
	 * For this list, we prepare a list item layout to show all items as buttons, so that each step has its own corresponding button. 
	 */
	@Override
	public SimpleAdapter makeAdapter(List<HashMap<String,Object>> list) {
		// Keys and view IDs pair by position, so StreetName fills directions_street_name, StreetID
		// fills directions_street_id and StreetStartPoint fills directions_street_start_point_id;
		// getView later parses the two ID views as longs.
		String[] from = new String[]{"StreetName","StreetID","StreetStartPoint"}; 
		int[] to = new int[]{R.id.directions_street_name,R.id.directions_street_id, R.id.directions_street_start_point_id};
		return new EditDirectionsAdapter(this, list, R.layout.edit_directions_list_item, from, to);
	}
	
	public class EditDirectionsAdapter extends SimpleAdapter {
		public EditDirectionsAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		public View.OnClickListener makeEditClickListener( long streetID, String streetName, long streetStartPointID ) {
			return new EditClickListener( streetID, streetName, streetStartPointID );
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	       // super.getView binds this row's values into its TextViews first, and the steps below
	       // read them back from those views rather than from the data list.
	       View v = super.getView(position, convertView, parent);
	       View childView = v.findViewById(R.id.directions_street_name);
	       String streetName = null;
	       String buttonDesc = null;
	       if ( childView != null && childView instanceof TextView ) {
	    	   streetName = ((TextView) childView).getText().toString();
		       // The street name is inserted into a formatted message that becomes the button's
		       // spoken description.
		       NavMessage nm = new NavMessage(R.string.button_desc_edit_directions);
		       nm.addParameter(streetName);
		       buttonDesc = nm.getText(ModifyDirectionsActivity.this);
	       }
	       childView =v.findViewById(R.id.directions_street_id);
	       Long streetID = null;
	       if ( childView != null && childView instanceof TextView ) {
	    	   String idText = ((TextView) childView).getText().toString();
	    	   // Empty or non-numeric text leaves streetID null, so no click listener is attached
	    	   // below.
	    	   try {
	    		   streetID = Long.parseLong(idText);
	    	   } catch (Exception ex) {}
	       }
		   childView = v.findViewById(R.id.directions_street_start_point_id);
		   Long streetStartPointID = null;
		   if ( childView != null && childView instanceof TextView ) {
			   String idText = ((TextView) childView).getText().toString();
			   try {
				   streetStartPointID = Long.parseLong(idText);
			   } catch (Exception ex) {}
		   }
	       childView = v.findViewById(R.id.directions_button_edit);
	       if ( childView != null && childView instanceof Button ) {
	    	   Button bv = (Button) childView;
	    	   bv.setVisibility(View.VISIBLE);
	    	   if ( buttonDesc != null ) {
	    		   bv.setContentDescription(buttonDesc);
	    	   }
	    	   // The button is made visible even when an ID is missing, but a listener is set only
	    	   // when both IDs parsed.
	    	   if ( streetID != null && streetStartPointID != null ) {
	    		   bv.setOnClickListener(makeEditClickListener(streetID, streetName, streetStartPointID));
	    	   }
	       }
	       return v;
	    }
		
		/**
		 * Holds the row's values as they were at bind time; onClick passes only the start point ID
		 * on to editRoute.
		 */
		public class EditClickListener implements View.OnClickListener {
			protected long mStreetID;
			protected String mStreetName;
			protected long mStreetStartPointID;
			
			public EditClickListener( long streetID, String streetName, long streetStartPointID ) {
				super();
				mStreetID = streetID;
				mStreetName = streetName;
				mStreetStartPointID = streetStartPointID;
			}

			@Override
			public void onClick(View v) {
				editRoute( mStreetStartPointID );
			}
		}
	}
	
	public void editRoute( long StartPointID ) {
		MapDatabase mapDB = getMapDatabase(); // use choice of primary database
		OSMdbAccess osmDB = new OSMdbAccess(mapDB);
		BlacklistManager blacklistManager = BlacklistManager.getBlacklistManager();

		
		// Open an Exploration Router, with which the next step's alternatives (via guided search) will be computed

		Route route = Navigation.getRouteForRevision();

		// Start and end come from the first and last segments, so the route must have at least one
		// segment.
		Point startPt = route.getFirstSegment().getStart();
		Point endPt = route.getLastSegment().getEnd();
		GTNode startGTNode = new GTNode(startPt);
		GTNode endGTNode = new GTNode(endPt);
		
		// New Router, with null parameters
		Router tempEditingRouter = new Router(startGTNode, endGTNode, null, mapDB, blacklistManager);   // need blacklistManager
		// The router is registered through setEditRouteRouter and initialised with the route and
		// chosen start point before EditRouteStepActivity is started.
		Router.setEditRouteRouter(tempEditingRouter);
		
		tempEditingRouter.initEditingRoute(route,StartPointID);
		
		// Move to the Edit Route Step activity.
		Intent intent = new Intent(this, EditRouteStepActivity.class);
		startActivity(intent);
	}

}
