package com.MideDor.getthere;

import android.content.Intent;
import android.util.Log;

import java.io.File;

public class DeleteMapActivity extends MapListActivity {

	
	
	private static final String TAG = "GT";

	// YN question for user to confirm the delete map operation.
	public static final int YN_CONFIRM_DELETE_MAP = 700;
	
	protected String mMapPathToDelete;
	
	
	/*
	 * Restore the activity's title.
	 * 
	 * (non-Javadoc)
	 * @see com.MideDor.getthere.MapListActivity#restoreTitle()
	 */
	@Override
	protected void restoreTitle()
	{
	    setTitle(R.string.title_map_list_delete);
	}

	
	
	@Override
	protected void chooseMap(String pMapPathname) {
		// Keep the path until the user answers; deleteMapFiles reads it after confirmation.
		setMapPathToDelete( pMapPathname );
		String filenameNoPath = Util.stripOffFolderFromPath(pMapPathname);
		String mapName = Util.stripOffFileExtension(filenameNoPath);
		NavMessage msg =new NavMessage(R.string.qDeleteMap);
		msg.addParameter( Util.normalizeMapName(this, mapName) );
		
		askYNquestion(msg.getText(this), YN_CONFIRM_DELETE_MAP);
	}


	protected void deleteMapFiles() {
		String filenameNoPath = Util.stripOffFolderFromPath(getMapPathToDelete());
		String mapName = Util.stripOffFileExtension(filenameNoPath);
		
		boolean error=false;
		File[] dirs = MapDatabase.getDBdirectories(this);
		// Entries in the directory array may be null; skip those.
		for (File dir : dirs ) {
			if (dir == null) continue;
			File f = new File(dir, filenameNoPath);
			if (f.exists()) {
				try{
					if (!f.delete()) error = true;
				}catch (Exception e) {
		            Log.e(TAG, "Error deleting map file: " + e);
		            error = true;
				}
			}
		}
        // The error message does not name the map; the success message does.
        if (error) {
        	NavMessage msg = new NavMessage(R.string.errorDeletingMap);
	        returnToMapMenu(msg);
        }else {
        	// The deleted map is no longer open nor named as the current one.
        	if (filenameNoPath.equals(Util.getMapFilename(this))) {
        		MapDatabase.closeIfOpen();
        		Util.setMapName(this, "");
        	}
        	NavMessage msg = new NavMessage(R.string.mapWasDeleted);
        	msg.addParameter( Util.normalizeMapName(this, mapName) );
            returnToMapMenu(msg);
        }
	}

	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                final Intent theIntent) 
	{      
		// Any other result code here gives no message and returns nowhere.
		if (requestCode == YN_CONFIRM_DELETE_MAP) {      // user confirmation of map delete
	      if (resultCode == RESULT_OK) { 
	          // User affirmed they wanted to delete the map.
        	  deleteMapFiles();
	      }         

	      if (resultCode == RESULT_CANCELED) { 
	              // User stated they did not want to delete the map.
	    	returnToMapMenu(R.string.noMapDeleted);
	      }         
        	
        }else {
        	super.onActivityResult(requestCode, resultCode, theIntent);
        }
        
	}



	public String getMapPathToDelete() {
		return mMapPathToDelete;
	}
	
	
	@Override
	protected int getResourceForCancelInList() {
		return R.string.cancelFromDeleteMap;
	}
	
	
	@Override
	protected int getResourceForUserCancels() {
		return R.string.noMapDeleted;
	}
	
	
	public void setMapPathToDelete(String pMapPathToDelete) {
		mMapPathToDelete = pMapPathToDelete;
	}

}
