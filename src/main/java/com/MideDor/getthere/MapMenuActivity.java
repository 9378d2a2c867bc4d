/*
 * Maps menu screen whose button handlers start, cancel, choose, delete or check for map downloads
 * and updates, using the shared MapDownloadManager for download state. When there is no internet
 * connection, a spoken message is followed by a yes/no question tagged with a request code.
 * onActivityResult reacts to those codes and passes any other code to the superclass.
 */
package com.MideDor.getthere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.MideDor.ui.Speak;

public class MapMenuActivity extends MenuActivity {
	// request codes for asking yes/no questions
	public final static int YN_TURN_WIFI_ON_TO_DOWNLOAD_MAP = 600;
	/**
	 * Each question gets its own code so onActivityResult can tell which answer came back; the two
	 * WiFi codes are handled alike.
	 */
	public final static int YN_CANCEL_DOWNLOAD = 601;
	public final static int YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS = 602;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps_menu);
		restoreTitle();
	}
	
	@Override protected void restoreTitle () {
		setTitle(R.string.menu_title_maps_menu);
		super.restoreTitle();
	}
	
	/**
	 * With enable false, all six menu buttons are marked unimportant for accessibility, so
	 * TalkBack skips them.
	 */
	@Override public void enableTalkBack(boolean enable) {
		int key = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
		if (! enable) key = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
		
		findViewById(R.id.button_download_map).setImportantForAccessibility(key);
		findViewById(R.id.button_cancel_download).setImportantForAccessibility(key);
		findViewById(R.id.button_choose_map).setImportantForAccessibility(key);
		findViewById(R.id.button_delete_map).setImportantForAccessibility(key);
		findViewById(R.id.button_check_for_updates).setImportantForAccessibility(key);
		findViewById(R.id.button_exit_menu).setImportantForAccessibility(key);
	}

 	@Override public void onResume() {
 		super.onResume();
 	}

	public void clickHelp (View v) {
	}
 	
 	public void clickChooseMap (View v) {
 		chooseMap();
 	}
 	
 	public void clickDownloadMap(View v) {
        MapDownloadManager downloadManager = MapDownloadManager.getDownloadManager();

        // does one download at a time
        if (downloadManager.downloadInProgress()) {
            DownloadToFileHandler downloadInProgress = downloadManager.getCurrentDownload();
            Speak.speakTextAndWait(this, downloadInProgress.toString());
            return;
        }

        if (! isInternetConnection()) {
            suppressTitle();
            // The WiFi question is asked in the speech callback, so it comes only after the
            // message has been spoken.
            Speak.speakText(this, R.string.noInternetConnectionForDownload, new Runnable () {
                @Override public void run() {
                    askYNquestion(R.string.qGoToWiFiSettings, YN_TURN_WIFI_ON_TO_DOWNLOAD_MAP);
                }});
    		return;
    	}
        
    	downloadInstructionsIfNecessary();
    }

 	public void clickCancelDownload(View v) {
       	// is a download in progress?
 		MapDownloadManager downloadManager = MapDownloadManager.getDownloadManager();
 		if (! downloadManager.downloadInProgress()) {
            returnToMapMenu(R.string.noDownloadInProgress);
       		return;
 		}
        
        // here for cancel Download button
        DownloadToFileHandler downloadInProgress = downloadManager.getCurrentDownload();
 		// Some handlers cannot be cancelled; the user then gets a message instead of the confirm
 		// question.
 		if (! downloadInProgress.canCancelDownload()) {
               returnToMapMenu(R.string.cannotCancelOneDrive);
               return;
 		}

 		NavMessage m = new NavMessage(R.string.qConfirmCancelDownload);
        // The download's name fills the parameter in the confirm question's text.
        m.addParameter(downloadInProgress.getName());
 		askYNquestion(m.getText(this), YN_CANCEL_DOWNLOAD);
 	}
 	
    public void clickDeleteMap(View v) {
    	String[] menuEntries = getAvailableMapPaths();
		Intent intent = new Intent(this, DeleteMapActivity.class);
		// Same key string as MapListActivity.EXTRA_DB_LIST, which reads the array of map paths.
		intent.putExtra("dbList", menuEntries);
		startActivity(intent);
    }
 	
   public void clickCheckForUpdatedMaps (View v) {
    	if (! Util.isInternetConnection(this)) {
            suppressTitle();
            Speak.speakText(this, R.string.needWiFiToCheckForNewMaps, new Runnable () {
                @Override public void run() {
                    askYNquestion(R.string.qGoToWiFiSettings, YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS);
                }});
    		return;
    	}
    	
    	startCheckForMapUpdates(true, false);
    	return;
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       	switch (requestCode) {
       	
		case YN_TURN_WIFI_ON_TO_DOWNLOAD_MAP:
		case YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS:
			// Only a yes answer acts; any other answer is still consumed here and not passed to
			// the superclass.
			if (resultCode == Activity.RESULT_OK) {
	            Speak.speakText(this, R.string.afterWiFi, new Runnable () {
	                @Override public void run() {
	                    goToWiFiSettings();
	                }});
			}
			return;
			
		case YN_CANCEL_DOWNLOAD:
			if (resultCode == Activity.RESULT_OK) {
				cancelCurrentDownload();
				return;
			}
			return;
     	}
       	
       	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Called after the user confirms cancelling a download.
	 */
	public void cancelCurrentDownload() {
        suppressTitle();

        Speak.speakText(this, R.string.cancelingDownload, new Runnable () {
		    @Override public void run() {
                // go ahead and try to abort download
                MapDownloadManager downloadManager = MapDownloadManager.getDownloadManager();
                // The handler is looked up again after the speech ends, and the null check covers
                // the case where none is recorded by then.
                DownloadHandler currentDownload = downloadManager.getCurrentDownload();
                if (currentDownload != null) {
                    currentDownload.cancelDownload();
                    downloadManager.clearCurrentDownload();
                }

		        // The title is restored and the map menu shown whether or not a download was
		        // found.
		        restoreTitle();
                returnToMapMenu();
		    }
		});
	}
}
