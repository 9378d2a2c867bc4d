package com.MideDor.getthere;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

// show list of available maps and allow user to select one
public abstract class MapListActivity extends MyListActivity {
	/**
	 * Carries the String[] of map paths. MapMenuActivity passes the same key as a literal.
	 */
	public static final String EXTRA_DB_LIST = "dbList";
	protected static final String TAG = "GT";
	
	// paths of the map files shown in the list
	protected String[] mMapPaths;
	
	@Override public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    restoreTitle();
	    
		// get list of maps from intent
		Intent intent = getIntent();
		// This extra is required: the loop below reads its length.
		mMapPaths = intent.getStringArrayExtra(EXTRA_DB_LIST);

		String[] menuEntries = new String[mMapPaths.length];
		for (int ii = 0; ii < mMapPaths.length; ii++) {
			String path = mMapPaths[ii];
			// The display name is the file name without folder or extension, then normalized.
			String name = Util.stripOffFolderFromPath(path);
			name = Util.stripOffFileExtension(name);
			name = Util.normalizeMapName(this, name);
			menuEntries[ii] = name;
		}

		// The click handler treats row 0 as cancel and shifts maps down by one.
		setListAdapter(new PlusOneArrayAdapter(this, android.R.layout.simple_list_item_1, menuEntries, 
				getResources().getString(getResourceForCancelInList())));	
		
		// allow talkback to tell user where they're at in the list
		ListView lv = getListView();
		if ((lv != null) && (lv instanceof MyListView)) {
			((MyListView) lv).setDescribeScrollPositions(true);
		}
		
	    // add click handler to scrolling list
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int menuID, long menuEntryNumber) {
				// if user cancels
				if (menuEntryNumber == 0) {
					returnToMapMenu(getResourceForUserCancels());
					return;
				}
				
				suppressTitle();

				// user has selected one of the maps
				String path = mMapPaths[(int) (menuEntryNumber - 1)];
				chooseMap(path);
			}
		});
	}

	// called when user selects a map in the list
	protected abstract void chooseMap(String path);
	
	protected abstract int getResourceForCancelInList();
	
	protected abstract int getResourceForUserCancels();


}
