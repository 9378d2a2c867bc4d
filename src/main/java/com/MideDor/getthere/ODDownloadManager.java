/*
 * Keeps one shared manager that signs the user in to OneDrive, lists the files in a shared folder,
 * and starts background downloads of chosen files. Listing runs as a chain of asynchronous steps:
 * getAvailableMaps starts the login, AuthListener stores the connected client and token and calls
 * discoverSharedFiles. DirectoryListener takes the first shared item's id for getFilesInFolder,
 * and DirectoryContentsListener builds the AvailableMap array for the caller's handler.
 * downloadFile depends on the client stored by a successful login, so a list request must have
 * completed first. While a download runs, the manager holds its DownloadHandler, and
 * DownloadListener relays SDK progress, failure and completion to it.
 */
package com.MideDor.getthere;

import android.app.Activity;
import android.util.Log;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a singleton class. Its function is to handle downloads 
 * from a OneDrive site. This class does not handle the downloads per se. Instead, it 
 * starts the downloads so they can continue in the background. 
 *
 */
public class ODDownloadManager {
	
	protected static final String 	TAG 			= "GT";
	
    /**
     * Passed to LiveAuthClient in initForLiveConnect to identify the app at sign-in.
     */
    public static final String MSFT_CLIENT_ID = "YOUR_MSFT_CLIENT_ID";
    public static final String MSFT_S = "YOUR_MSFT_CLIENT_SECRET";
    
	/**
	 * Created on the first getDownloadManager call and then shared by every caller, which is how
	 * the list activity reaches the client stored by an earlier login.
	 */
	protected static ODDownloadManager sDownloadManager = null;
	
	public static ODDownloadManager getDownloadManager( ) {
		if ( sDownloadManager == null ) {
			sDownloadManager = new ODDownloadManager( );
		}
		return sDownloadManager;
	}


	// Inner class to specify available map entries:
	public class AvailableMap {
	    /**
	     * Filled from the name, id, size and updated_time fields of one entry in the folder
	     * listing.
	     */
	    public String filename;
	    public String fileID;
	    public int filesize;
	    public String dateString;
	    public AvailableMap( String pFilename, String pFileID, int pFileSize, String pDateString ) {
	        filename = pFilename;
	        fileID = pFileID;
	        filesize = pFileSize;
	        dateString = pDateString;
	    }
	}
	
	/**
	 * startWorkingMessage is called once the listing request is sent, and every path after that
	 * calls stopWorkingMessage before deliverAvailableMaps, directoryError or mapError.
	 */
	public interface AvailableMapHandler {
		public void startWorkingMessage( );
		public void stopWorkingMessage( );
		public void deliverAvailableMaps( AvailableMap[] pMaps );
		public void authError( );
		public void directoryError( );
		public void mapError( );
	}
	
	/**
	 * Set before a download starts and cleared on file-creation failure, SDK failure, completion
	 * or cancel, so downloadInProgress reflects whether one is running.
	 */
	protected DownloadHandler mCurrentDownload = null;
	public void setCurrentDownload( DownloadHandler pHandler ) { mCurrentDownload = pHandler; }
	public void clearCurrentDownload( ) { mCurrentDownload = null; }
	public DownloadHandler getCurrentDownload( ) { return mCurrentDownload; }
	public boolean downloadInProgress( ) { return ( (this.mCurrentDownload != null) ); }
    
    
    
	
    /**
     * mAuth is only assigned in initForLiveConnect, and mClient is only non-null after a CONNECTED
     * login; failed logins set it back to null.
     */
    private LiveAuthClient mAuth;
    private LiveConnectClient mClient;
    private String mAccessToken = null;
    public String getAccessToken( ) { return mAccessToken; }
    public void setAccessToken( String pAccessToken ) { mAccessToken = pAccessToken; }

    
    public ODDownloadManager( ) {
    	super( );
    }
    
    public void initForLiveConnect( Activity pActivity ) {
        // A new auth client is created on every getAvailableMaps call.
        mAuth = new LiveAuthClient(pActivity, MSFT_CLIENT_ID);	// The ClientID is pretty much what identifies who this application is to Microsoft
    }
    
    public void authForLiveConnect( Activity pActivity, LiveAuthListener pListener ) {
    	// Requires initForLiveConnect to have run first, since mAuth is only assigned there.
    	Iterable<String> scopes = Arrays.asList("wl.signin", "wl.skydrive", "wl.contacts_skydrive");
        mAuth.login(pActivity, scopes, pListener);
    }
    
    
    public void getAvailableMaps( BaseActivity pActivity, AvailableMapHandler pHandler ) {
    	
    	/*
    	 * Log the user in to OneDrive; on success the AuthListener goes on
    	 * to discover the shared files and deliver the available maps to pHandler.
    	 */
    	this.initForLiveConnect(pActivity);
    	// Each request gets its own AuthListener carrying the caller's handler and activity.
    	this.authForLiveConnect(pActivity, new AuthListener( pHandler, pActivity ) );
    	
    }
    
    protected class AuthListener implements LiveAuthListener {

		private AvailableMapHandler mHandler;
		protected BaseActivity mActivity;
		
		public AuthListener ( AvailableMapHandler pHandler, BaseActivity pActivity ) {
			mHandler = pHandler;
			mActivity = pActivity;
		}
		
		@Override
		public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
            if (status == LiveStatus.CONNECTED) {
            	mActivity.setSuccessfulOneDriveLogin();
                // The client and token stored here are reused by the listing requests and by
                // downloadFile.
                mClient = new LiveConnectClient(session);
                setAccessToken(session.getAccessToken());
                // Here we know the client is connected. 
                // Next step is to find the shared folder:
                ODDownloadManager.this.discoverSharedFiles( mHandler );
            }
            else {
            	Log.e(TAG, "Not signed in to OneDrive");
                mClient = null;
                mHandler.authError( );
            }
		}

		@Override
		public void onAuthError(LiveAuthException exception, Object userState) {
            String specificError = exception.getError();
            Log.e(TAG, "Error signing in to OneDrive: " + specificError );
            mClient = null;
            mHandler.authError( );
		}
    	
    }

    
    /**
     * With no client, mapError is reported without stopWorkingMessage because startWorkingMessage
     * has not yet been called on this path.
     */
    public void discoverSharedFiles( AvailableMapHandler pHandler ) {
        if (mClient == null) {
        	// No user info for the attempted login:
        	pHandler.mapError();
        }
        else {
        	pHandler.startWorkingMessage();
        	// Get the list of items shared with the user:
            String path = "/me/skydrive/shared"
                    + "?access_token="
                    + this.getAccessToken();
            mClient.getAsync(path, new DirectoryListener( pHandler ) );
        }
    }
    
    protected class DirectoryListener implements LiveOperationListener {
    	
    	private AvailableMapHandler mHandler;
    	
    	public DirectoryListener( AvailableMapHandler pHandler ) { mHandler = pHandler; }

        @Override
        public void onComplete(LiveOperation operation) {
            JSONObject result = operation.getResult();
            try {
            	JSONArray results = result.getJSONArray("data");
            	// Only the first shared item is used as the map folder; an empty data array makes
            	// getJSONObject throw, which is reported as directoryError.
            	JSONObject thisResult = results.getJSONObject(0);
            	String folderID = thisResult.getString("id");
            	ODDownloadManager.this.getFilesInFolder( folderID, mHandler );
                
            } catch (JSONException e) {
                Log.e(TAG, "Error getting directory: " + e);
                mHandler.stopWorkingMessage( );
                mHandler.directoryError( );
            }
        }
 
        @Override
        public void onError(LiveOperationException exception, LiveOperation operation) {
            Log.e(TAG, "Error: " + exception);
            mHandler.stopWorkingMessage();
            mHandler.directoryError();
        }
    }

    
    public void getFilesInFolder( String pFolderID, AvailableMapHandler pHandler ) {
    	if ( mClient == null ) {
    		// Here the working message was already started in discoverSharedFiles, so it is
    		// stopped before the error.
    		pHandler.stopWorkingMessage();
    		pHandler.mapError();
    	}
    	else {
    		// Get the contents of the chosen folder:
	        String path = "/" + pFolderID + "/files"
	                + "?access_token="
	                + this.getAccessToken();
	        mClient.getAsync(path, new DirectoryContentsListener( pHandler ) );
    	}
    }
    
    
    protected class DirectoryContentsListener implements LiveOperationListener {
    	
    	private AvailableMapHandler mHandler;
    	
    	public DirectoryContentsListener( AvailableMapHandler pHandler ) { mHandler = pHandler; }

        @Override
        public void onComplete(LiveOperation operation) {
            JSONObject result = operation.getResult();
            try {
                // Collect the list of files in the JSON response and deliver it to the handler
            	JSONArray results = result.getJSONArray("data");
            	int numResults = results.length();
            	// The array is sized to the listing; any entry missing one of the four fields
            	// throws, and then no partial list is delivered.
            	AvailableMap[] availableMaps = new AvailableMap[numResults];
            	for ( int i = 0; i < numResults; i++ ) {
            		JSONObject thisFile = results.getJSONObject(i);
		    	    String filename = thisFile.getString("name");
		    	    String fileID = thisFile.getString("id");
		    	    int fileSize = thisFile.getInt("size");
		    	    String dateString = thisFile.getString("updated_time");
		    	    availableMaps[i] = new AvailableMap( filename, fileID, fileSize, dateString );
            	}
            	mHandler.stopWorkingMessage();
				mHandler.deliverAvailableMaps( availableMaps );
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e);
                mHandler.stopWorkingMessage( );
				mHandler.directoryError( );
            }
        }
        
        @Override
        public void onError(LiveOperationException exception, LiveOperation operation) {
            Log.e(TAG, "Error: " + exception);
            mHandler.stopWorkingMessage( );
            mHandler.directoryError();
        }
    }
    

	
	/**
	 * Records pHandler as the current download before creating the file so downloadInProgress is
	 * true during setup; the operation is stored on the handler so cancelDownload can stop it.
	 */
	public void downloadFile( final String pFileID, final DownloadHandler pHandler ) {
		// This should already be set up. pHandler includes the file's name, too.
		if (mClient == null) {
        	// No user info for the attempted login; tell user the error:
			NavMessage msg = new NavMessage( R.string.unknownDownloadError );
			// This path reports the error without setting the current download.
			pHandler.downloadError( msg.toString() );
        }
        else {
        	// Download the file:
        	ODDownloadManager.this.setCurrentDownload( pHandler );
            try {
				File newFile = new File( pHandler.getDownloadPath( ) );
				newFile.createNewFile( );
				// The file's bytes are fetched from the item's content path into the empty file at
				// the handler's temporary download path.
				LiveDownloadOperation downloadOp = this.mClient.downloadAsync( pFileID + "/content", newFile, new DownloadListener( pHandler ) );
            	pHandler.setOperation( downloadOp );
			} catch (IOException e) {
				Log.e(TAG, "Could not create file: " + e );
				// Clears the current download set above so a failed setup does not look like a
				// running download.
				this.clearCurrentDownload( );
				NavMessage msg = new NavMessage( R.string.couldNotCreateFile );
				msg.addParameter( e.getMessage() );
				pHandler.downloadError( msg.toString() );
			}
        }
    }
    
    
    /**
     * Subclasses implement the three callbacks; the constructor places the temporary file in
     * Util.getDownloadDirectory() under the given filename.
     */
    public abstract static class DownloadHandler {
    	
    	protected String mDownloadPath;
    	protected boolean mCanceled = false;
    	protected LiveDownloadOperation mOperation = null;

    	public DownloadHandler( String pFilename ) {
    		File newFile = new File ( Util.getDownloadDirectory(), pFilename);
    		this.setDownloadPath(newFile.getPath());
    	}
    	
        // ======== Public api methods ========
    	
        abstract public void downloadProgress(int pDone, int pRemaining);
        abstract public void downloadError(String pErrorText);
        abstract public void downloadCompleted( );
        
        // ======== End public api methods ========
        
        public boolean wasCanceled( ) { return mCanceled; }

		public void setDownloadPath(String pDownloadPath) { mDownloadPath = pDownloadPath; }
		public String getDownloadPath() {return mDownloadPath;}

		public void setOperation( LiveDownloadOperation pOperation ) {
			mOperation = pOperation;
		}
		
		/**
		 * The canceled flag is set first so a later completion callback sees it and skips its
		 * work; then the operation, if any, is stopped and the partial file deleted.
		 */
		public void cancelDownload( ) {
			mCanceled = true;
			if (mOperation != null) {
				mOperation.cancel();
			}
			// Now clean up the partial download file:
			File tempFile = new File( this.getDownloadPath( ) );
			tempFile.delete( );
		}
		
    };

    
    /**
     * Converts the SDK's total and remaining byte counts into done and remaining for the handler.
     */
    public class DownloadListener implements LiveDownloadOperationListener {
        
    	protected DownloadHandler mHandler;
    	
    	public DownloadListener( DownloadHandler pHandler ) { super( ); mHandler = pHandler; }

        @Override
        public void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation) {
        	// E.g. 1000 total and 250 remaining passes 750 done and 250 remaining.
        	mHandler.downloadProgress( totalBytes - bytesRemaining, bytesRemaining );
        }

        @Override
        public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
            Log.e(TAG, "Download failed: " + exception);
            // The current download is cleared before the handler runs, so the handler already sees
            // no download in progress.
            ODDownloadManager.this.clearCurrentDownload( );
            mHandler.downloadError( exception.getMessage() );
        }

        @Override
        public void onDownloadCompleted(LiveDownloadOperation operation) {
        	ODDownloadManager.this.clearCurrentDownload();
            mHandler.downloadCompleted();
        }

    }

    /**
     * Does nothing when no download is recorded; otherwise cancels it and forgets it.
     */
    public void cancelCurrentDownload( ) {
    	DownloadHandler download = this.getCurrentDownload( );
    	if (download != null) {
    		download.cancelDownload( );
    		this.clearCurrentDownload();
    	}
    }
    
    
}
