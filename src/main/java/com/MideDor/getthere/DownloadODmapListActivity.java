/*
 * Shows the map names passed in the launching intent as a list with an extra cancel entry, and
 * turns a tap into a download request. The tap handler copies the chosen map's name, filename,
 * file ID, size and date out of parallel intent arrays into the selected-map fields.
 * considerDownload checks free space and speaks either a shortage message or a starting message.
 * After the starting message it runs startDownload, which hands a MapDownloadHandler to the shared
 * ODDownloadManager. That handler tracks progress, then moves the finished file from the download
 * directory into the app folder and reports the result.
 */
package com.MideDor.getthere;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.MideDor.ui.Speak;

import java.io.File;

public class DownloadODmapListActivity extends MyListActivity {
    
    protected static final String TAG = "GT";
    
    /**
     * Keys for parallel arrays in the launching intent; the same index in each array describes the
     * same map.
     */
    public static final String EXTRA_MAP_NAMES = "MapNames";
    public static final String EXTRA_MAP_FILENAMES = "MapFilenames";
    public static final String EXTRA_FILE_IDS = "FileIDs";
    public static final String EXTRA_FILE_SIZES = "FileSizes";
    public static final String EXTRA_FILE_DATESTRINGS = "FileDateStrings";
    
    /**
     * The selected-map fields are filled by the click handler just before considerDownload, which
     * along with startDownload reads them back.
     */
    protected String mSelectedMapName;
    public String getSelectedMapName( ) { return mSelectedMapName; }
    public void setSelectedMapName( String pSelectedMapName ) { mSelectedMapName = pSelectedMapName; }
    
    protected String mSelectedMapFilename;
    public String getSelectedMapFilename( ) { return mSelectedMapFilename; }
    public void setSelectedMapFilename( String pSelectedMapFilename ) { mSelectedMapFilename = pSelectedMapFilename; }
    
    protected String mSelectedFileID;
    public String getSelectedFileID( ) { return mSelectedFileID; }
    public void setSelectedFileID( String pSelectedFileID ) { mSelectedFileID = pSelectedFileID; }
    
    protected int mSelectedFileSize;
    public int getSelectedFileSize( ) { return mSelectedFileSize; }
    public void setSelectedFileSize( int pSelectedFileSize ) { mSelectedFileSize = pSelectedFileSize; }
    
    protected String mSelectedFileDateString;
    public String getSelectedFileDateString( ) { return mSelectedFileDateString; }
    public void setSelectedFileDateString( String pSelectedFileDateString ) { mSelectedFileDateString = pSelectedFileDateString; }
    
    @Override
    public void onCreate( Bundle pSavedInstanceState ) {
        super.onCreate( pSavedInstanceState );
        
        this.restoreTitle();
        
        String[] mapNames = getIntent().getStringArrayExtra(EXTRA_MAP_NAMES);
        
        // The adapter gets the map names plus the cancel label, and the click handler treats id 0
        // as the cancel row.
        ArrayAdapter<String> adapter = new PlusOneArrayAdapter(this, android.R.layout.simple_list_item_1, 
                mapNames, this.getResources().getString(R.string.cancelFromMapDownloadList));
        
        this.setListAdapter(adapter);
        
        // Have MyListView (if used) describe scroll positions:
        ListView listView = this.getListView();
        if ( (listView != null) && (listView instanceof MyListView) ) {
            ((MyListView)listView).setDescribeScrollPositions(true);
        }
        
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView pListView, View pView, int pPosition, long pId) {

                if (pId == 0) {
                	returnToMapMenu(R.string.noDownload);	//User chose "Cancel"
                }
                else {
                	// Shifts past the cancel row so the id indexes the intent arrays, e.g. id 3
                	// selects index 2 in every array.
                	int adjustedID = (int)(pId - 1);
                	Intent intent = DownloadODmapListActivity.this.getIntent();
                	// All arrays are read from the intent again on each click rather than kept
                	// from onCreate.
                	String[] mapNames = intent.getStringArrayExtra(EXTRA_MAP_NAMES);
                	String[] mapFilenames = intent.getStringArrayExtra( EXTRA_MAP_FILENAMES );
                	String[] fileIDs = intent.getStringArrayExtra( EXTRA_FILE_IDS );
                	int[] fileSizes = intent.getIntArrayExtra( EXTRA_FILE_SIZES );
                	String[] fileDateStrings = intent.getStringArrayExtra( EXTRA_FILE_DATESTRINGS );
                	
                	setSelectedMapName(mapNames[adjustedID]);
                	setSelectedMapFilename( mapFilenames[adjustedID] );
                	setSelectedFileID( fileIDs[adjustedID] );
                	setSelectedFileSize( fileSizes[adjustedID] );
                	setSelectedFileDateString( fileDateStrings[adjustedID] );
                	considerDownload();
                }
            }
        });
    }
    
    protected void considerDownload( ) {
    	// A positive result means the destination folder lacks space for the selected size; that
    	// amount and the map name are spoken, and no download starts.
    	long notEnough = Util.notEnoughFileSpace( this.getDestinationFolder(), this.getSelectedFileSize() );
    	if ( notEnough > 0 ) {
    		NavMessage msg = new NavMessage(R.string.needSpaceForDownload);
    		msg.addParameter( notEnough );
    		msg.addParameter( this.getSelectedMapName() );
    		String textToSpeak = msg.toString();
    		Speak.speakText( this, textToSpeak );
    	}
    	else {
    		NavMessage msg = new NavMessage(R.string.startingDownload);
    		msg.addParameter( this.getSelectedMapName() );
    		String textToSpeak = msg.toString();
    		// The Runnable passed with the message is what starts the download and returns to the
    		// map menu.
    		Speak.speakText( this, textToSpeak, new Runnable( ) {
				@Override public void run() {
					startDownload();
					returnToMapMenu();
				}
    		} );
    	}
    }
    
    protected void startDownload() {
        String mapName = this.getSelectedMapName();
        String fileID = this.getSelectedFileID();
        String filename = this.getSelectedMapFilename();
        int filesize = this.getSelectedFileSize();
        
        // downloadFile relies on the client set up by an earlier OneDrive login through the same
        // shared manager.
        ODDownloadManager downloadManager = ODDownloadManager.getDownloadManager();
		// Notifications are sent through getMainActivity() instead of this list activity.
		ODDownloadManager.DownloadHandler downloadHandler = new MapDownloadHandler(
                this.getMainActivity(),
                mapName, filename, filesize, this.getDestinationFolder() );
        downloadManager.downloadFile( fileID, downloadHandler );
    }
    
    /**
     * The same folder serves as the free-space check target and as the final location of the
     * renamed download.
     */
    public File getDestinationFolder( ) {
    	return Util.getAppPrimaryFolder( this );
    }
    
    /**
     * Receives download callbacks for one map, keeps a percent figure for display, and on success
     * moves the file into the destination folder.
     */
    protected class MapDownloadHandler extends ODDownloadManager.DownloadHandler {
    	
    	protected BaseActivity mActivity;
    	protected String mMapName;
    	protected String mMapFilename;
    	protected int mFileSize;
    	protected File mDestinationFolder;
    	
    	protected int mPercentCompleted = 0;
    	public int getPercentCompleted( ) { return mPercentCompleted; }
    	public void setPercentCompleted(int pCompleted) { mPercentCompleted = pCompleted; }
    	
    	public MapDownloadHandler( BaseActivity pActivity, 
    							   String pMapName, String pMapFilename, int pFileSize, 
    							   File pDestinationFolder ) {
    		// The base class turns the map filename into a temporary path inside the download
    		// directory.
    		super( pMapFilename );
    		mActivity = pActivity;
    		mMapName = pMapName;
    		mMapFilename = pMapFilename;
    		mFileSize = pFileSize;
    		mDestinationFolder = pDestinationFolder;
    	}

		@Override
		public void downloadCompleted( ) {
			// A canceled download has already deleted its temporary file, so nothing is renamed or
			// announced.
			if ( !(this.wasCanceled()) ) {
				if ( this.renameDownloadedFile() ) {
					mActivity.doDownloadNotification( this.mMapName, true, null );
					chooseTheOnlyMapDownloaded( );
				}
				else {
					String renameError = DownloadODmapListActivity.this.getResources().getString(R.string.couldNotRenameFile);
					mActivity.doDownloadNotification( this.mMapName, false, renameError );
				}
			}
		}

		@Override
		public void downloadError(String pErrorText) {
			Log.e(TAG, "Error downloading map " + this.mMapName );
			mActivity.doDownloadNotification( this.mMapName, false, pErrorText );
		}

		@Override
		public void downloadProgress(int pDone, int pRemaining) {
			// Computed in long so done times 100 cannot overflow int on large files; e.g. 750 done
			// and 250 remaining gives 75.
			long percentCompletedLong = ((long)pDone * 100) / (pDone + pRemaining);
			int percentCompleted = (int)percentCompletedLong;
			this.setPercentCompleted( percentCompleted );
		}

		public String getName() {
			return mMapName;
		}

		/**
		 * renameTo returns false rather than throwing, which downloadCompleted reports with the
		 * couldNotRenameFile text.
		 */
		protected boolean renameDownloadedFile( ) {
			File sourceFile = new File( this.getDownloadPath( ) );	// The file as downloaded
			File targetFile = new File( mDestinationFolder, mMapFilename );
			return sourceFile.renameTo(targetFile);
		}
		
		@Override
		public String toString( ) {
			// Builds the in-progress text from the map name and the last percent recorded by
			// downloadProgress.
			NavMessage msg = new NavMessage(R.string.downloadInProgress);
			msg.addParameter( this.mMapName );
			msg.addParameter( this.getPercentCompleted( ) );
			return msg.toString();
		}
    	
    }

    
    @Override
    protected void restoreTitle( ) {
    	// Called from onCreate before the list is filled, so the download-map title is set on
    	// start.
    	this.setTitle( R.string.title_download_map );
    }
    
    
}
