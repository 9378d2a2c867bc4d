package com.MideDor.getthere;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*	Get There: Revise Directions Activity
 * 
 * After a route has been generated, but before it has been navigated, give the
 * user the option to modify the route parts referencing a via-point.
 * 
 */

public abstract class ReviseDirectionsActivity extends DirectionsListActivity {

	/**
	 * Intent extra keys; launchers must use these exact names.
	 */
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_STREET_ID_LIST = "streetIdList";
	public static final String EXTRA_STREET_NAME_LIST = "streetNameList";
	public static final String EXTRA_STREET_START_POINT_LIST = "streetStartPointList";
	public static final String EXTRA_STARTING_NAVIGATION = "startingNav";

	/**
	 * Keys of each item map handed to the subclass's SimpleAdapter.
	 */
	public final String KEY_STREET_ID = "StreetID";
	public final String KEY_STREET_NAME = "StreetName";
	public final String KEY_STREET_START_POINT = "StreetStartPoint";
	public final String KEY_IS_EXCLUDED = "StreetIsExcluded";

	// Supply the title resource for the title bar. 
	// Determine whether we are revising exclusions or via-points.
	public abstract int getTitleResource();
	
	// Make the adapter to represent this class's subclass
	public abstract SimpleAdapter makeAdapter(List<HashMap<String, Object>> contents);
	
	// Add values to each item, depending on which subclass we represent
	public void moreDataInitialization(HashMap<String, Object> item, long streetID) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getTitleResource());
		getMapDatabase();

		Intent intent = getIntent();
		long[] streetID_list = intent.getLongArrayExtra(EXTRA_STREET_ID_LIST);
		String[] nameList = intent.getStringArrayExtra(EXTRA_STREET_NAME_LIST);
		long[] startPointList = intent.getLongArrayExtra(EXTRA_STREET_START_POINT_LIST);
		
		// Put the provided info into maps, which become the items managed by the adapter.
		// Build an array list for passing to the SimpleAdapter.
		List<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
		int ID_Length = (streetID_list == null) ? 0 : streetID_list.length;
		int nameLength = (nameList == null) ? 0 : nameList.length;
		int startPointLength = (startPointList == null) ? 0 : startPointList.length;
		
		// The item count is the shorter of the ID and name lists, and extras in the longer one are
		// dropped. Start points are optional: 5 IDs, 4 names and 2 start points give 4 items, only
		// the first 2 carrying a start point.
		for (int i=0; i<ID_Length && i<nameLength; ++i) {
			long streetID = 0;
			HashMap<String, Object> hm = new HashMap<String, Object>();
			if (i < ID_Length) {
				streetID = streetID_list[i];
				hm.put(KEY_STREET_ID, streetID);
			}
			if (i < nameLength)
				hm.put(KEY_STREET_NAME, nameList[i]);
			if (i < startPointLength)
				hm.put(KEY_STREET_START_POINT, startPointList[i]);
			// Hook for subclasses, called once per item after the base keys are set. The default
			// adds nothing.
			moreDataInitialization(hm, streetID);  // modifies hm
			itemList.add(hm);
		}
		
		// Show the requested directions
		setListAdapter(makeAdapter(itemList));		
	}
	
	// At this stage, no messages are allowed.
	@Override
	protected void allowMessages() {
		// Messages stay off here and are disabled again on every resume, so returning to this
		// screen keeps them off.
		Util.allowMessages(this, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Util.allowMessages(this, false);  // Prevent Messages
	}
}
