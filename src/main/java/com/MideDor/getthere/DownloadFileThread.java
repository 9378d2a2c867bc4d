package com.MideDor.getthere;

import android.app.Activity;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

/**
 * Runs DownloadFileRunnable on this thread. Completion, error and progress are posted to the
 * activity's UI thread; other handler calls run on the calling thread.
 */
public class DownloadFileThread extends Thread {

		/**
	 * This just calls DownloadFileRunnable.
	 */
		
    protected File mDestinationFolder;
    protected Activity mActivity;
    
    // data about how/what to download
    protected DownloadFileRunnable mDownloadFileRunnable = null;
	protected String mURL;
	protected DownloadHandler mOuterHandler;
	protected Map<String, String> mDownloadMoreInfo;
	protected String mFilename;
	protected boolean mGiveProgressUpdates;
	protected long mUncompressedFileSize;
 	
	// download completed and exception values
	protected String mDownloadError;
	protected long mCurrent;
	protected long mTotal;

    public DownloadFileThread( Activity activity,
    		String URL, boolean doProgress, long uncompressedFileSize,
    		DownloadHandler handler, Map<String, String> parm ) {
    	mActivity = activity;
    	mGiveProgressUpdates = doProgress;
    	mUncompressedFileSize = uncompressedFileSize;
    	mURL = URL;
    	mOuterHandler = handler;
    	mDownloadMoreInfo = parm;
    	// set up handler to pass data through
    	ThreadDownloadHandler threadHandler = new ThreadDownloadHandler();
    	// The runnable is made here, so cancelDownload works before the thread has started.
    	mDownloadFileRunnable = new DownloadFileRunnable(mURL, mGiveProgressUpdates,
    			mUncompressedFileSize, threadHandler, mDownloadMoreInfo); 
    }
    
    @Override
    public void run() {
        mDownloadFileRunnable.run();
        // Runnable is done.  Thread will terminate.
    }
    
    public void cancelDownload() {
    	mDownloadFileRunnable.cancelDownload();
    }
	
	/**
	 * This handler passes messages and data through, but executes the
	 * call-backs on the UI thread to allow changes to the UI elements.
	 *
	 */
	protected class ThreadDownloadHandler implements DownloadHandler {

		@Override
		public OutputStream getOutputStream() throws Exception {
			return  mOuterHandler.getOutputStream();
		}

		@Override
		public void downloadCompleted() {
			mActivity.runOnUiThread( new Runnable() {
				public void run() {
					mOuterHandler.downloadCompleted();
				}
			});		
		}

		@Override
		public void downloadError( String errorMsg ) {
			// Stored in a field so the posted runnable can read it on the UI thread.
			mDownloadError = errorMsg;
			mActivity.runOnUiThread( new Runnable() {
				public void run() {
					mOuterHandler.downloadError( mDownloadError );
				}
			});		
		}

		@Override
		public void downloadProgress(long current, long total) {
			// A later update can overwrite these fields before the posted runnable runs, so the UI
			// may show newer counts than this call passed.
			mCurrent = current; mTotal = total;  // serialize to get data to UI thread
			mActivity.runOnUiThread( new Runnable() {
				public void run() {
					mOuterHandler.downloadProgress(mCurrent, mTotal);  // display how much is downloaded
				}
			});		
			
		}

		@Override
		public boolean canCancelDownload() {
			return mOuterHandler.canCancelDownload();
		}

		/**
		 * Forwards only to the outer handler; this does not stop the runnable.
		 */
		@Override
		public void cancelDownload() {
			mOuterHandler.cancelDownload();  // cascade to the DownloadHandler attached to this
		}
		
	}

}
