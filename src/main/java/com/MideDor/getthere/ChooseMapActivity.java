package com.MideDor.getthere;

import android.content.Intent;

public class ChooseMapActivity extends MapListActivity {


	// The YN question for user, used to ask whether the new map should be added to the currently
	//		being-used map database.
	public static final int YN_ADD_MAP_SIMULTANEOUS = 680;

	protected String mMapPath;



	/*
	 * Restore the activity's title.
	 *		Special case from the default title(); handle case where user is selecting
	 * 			when no map is currently in use.
	 */
	@Override
	protected void restoreTitle()
	{
	    String mapName = Util.getMapName(this);
		
		// No current map?
	    if (mapName == null)
	    {
	    	setTitle(R.string.title_map_list);
	    	return;
	    }
	
	    // If current simultaneous map databases, show this via the title
	    MapDatabase mapDB = getMapDatabase();
	    if (mapDB != null && mapDB.numOtherAttachedDBs() > 0) {
	    	String[] mapPathArray = mapDB.getAllMapPathnames();
	    	String listOfMaps = Util.formatAllButLastPathname(this, mapPathArray);
	    	// The last map is given as its own parameter so the title can join it to the rest of
	    	// the list.
	    	String lastMapName = Util.pathNameToTranslatedName(this, mapPathArray[mapPathArray.length - 1] );
	    	NavMessage msg = new NavMessage(R.string.title_map_list_with_several_maps);
	    	msg.addParameter(listOfMaps);
	    	msg.addParameter(lastMapName);

	        setTitle( msg.getText(this) );
	    	
	    	return;	
	    }
	    
		// No other attached maps, just show the current map name
	    setTitle(
	    	getResources().getString(R.string.title_map_list_with_current_name) +
	    		" " + Util.normalizeMapName(this, mapName)
	    );
	}

	
	
	@Override
	protected void chooseMap(String pMapPathname) {
		optionallyAskAddOrReplace(pMapPathname);
	}
	
	
	protected void optionallyAskAddOrReplace( String pMapPathname) {
		// No current map, then just replace with menu selected map
		if ( ! Util.isCurrentMap(this) ) {
			useMapDatabase(pMapPathname, false);
			return;
		}

		// No combine mode or no map database, then just replace instead of optionally adding
		if ( ! enabledCombineMaps() ) {
			useMapDatabase(pMapPathname, false);
			return;
		}
		MapDatabase mapDB = getMapDatabase();
		if (mapDB == null) {
			useMapDatabase(pMapPathname, false);
			return;
		}
		
	    // Otherwise, pose the YN question
		int numExistingOtherDBs = mapDB.numOtherAttachedDBs();
    	// Keep the chosen path, because the answer comes back later in onActivityResult, which
    	// reads it through getMapPath().
    	setMapPath(pMapPathname);
		// The question's wording depends on whether the current map is alone or already has other
		// maps attached.
		askYNquestion(
				( (numExistingOtherDBs == 0) ? R.string.qAddMapTo1Current : R.string.qAddMapTo2Current ), 
				YN_ADD_MAP_SIMULTANEOUS
		);
	}


	
	protected void useMapDatabase(String pMapPathname, boolean pAddSimultaneously) {
		// Selected map
		String filename = Util.stripOffFolderFromPath(pMapPathname);
		String mapName = Util.stripOffFileExtension(filename);
		
		boolean isMapChanged = MapDatabase.useDatabaseFilename(this, filename, pAddSimultaneously);
	
		if (isMapChanged) {
            // Set this as the currently-in-use map
			if (! pAddSimultaneously) {
	            Util.setMapName(this, filename);
			}
            
            NavMessage msg = new NavMessage( 
           		(pAddSimultaneously ? R.string.usingMapTogetherWithOtherMaps : R.string.usingMap) );
            msg.addParameter( Util.normalizeMapName(this, mapName) );
            returnToMainActivity(msg);
		}else {
    		NavMessage msg = new NavMessage(R.string.cantUseMap);
    		msg.addParameter(mapName);
            returnToMainActivity(msg);
    	}
			
	}



	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                final Intent theIntent) 
	{      
		// Answers to other questions go to the superclass.
		if(requestCode != YN_ADD_MAP_SIMULTANEOUS) {
        	super.onActivityResult(requestCode, resultCode, theIntent);
        	return;
        }
		String mapPath = getMapPath();
		
		if (resultCode == RESULT_OK) {
		    // User stated they wanted to add a simultaneous map.
			MapDatabase mapDB = getMapDatabase();
			// A missing database is reported as the same limit message as having too many attached
			// maps.
			if ( (mapDB == null) || (mapDB.numOtherAttachedDBs() >= Util.getMaxOtherMaps()) ) {
				returnToMapMenu(R.string.maximumSimultaneousMaps);
				return;
			}
		    // If this is already the current db, then disallow
			String myCurrentPath = mapDB.getDatabasePathname();
			// The chosen map is refused if it is already the main database or one of the attached
			// ones.
			if ( myCurrentPath.equals(mapPath) ) {
				returnToMapMenu(R.string.alreadyUsingMap);
				return;
			}
			// If this is already an other attached db, then disallow
			if ( mapDB.dbAlreadyAttached(mapPath) ) {
				returnToMapMenu(R.string.alreadyUsingMap);
				return;
			}
			// Allowable database, use it
			useMapDatabase(mapPath, true);
		}         

		// Answering no to "add" means replace the current map, not abort. Any other result code
		// does nothing.
		if    (resultCode == RESULT_CANCELED  ) {
		    // User stated they wanted to replace currently used map with the menu selected map.
			useMapDatabase(mapPath, false);
		}      

	}



	public String getMapPath() {
		return mMapPath;
	}

	
	@Override
	protected int getResourceForCancelInList() {
		return R.string.cancelFromMapList;
	}

	
	@Override
	protected int getResourceForUserCancels() {
		return R.string.noMapSelected;
	}

	
	public void setMapPath(String pMapPath) {
		mMapPath = pMapPath;
	}

}
