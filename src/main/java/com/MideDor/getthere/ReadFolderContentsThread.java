package com.MideDor.getthere;

import android.app.Activity;

import java.util.List;

/*  Get There: Read Folder Contents
 * 
 *  Read the contents of the given folder, usually reading from a remote site.
 *  The folder is read within this Thread. UI runnables are created
 *  here to actually deliver the folder elements, or a failure result,
 *  to the caller's handler.
 * 
 */

public class ReadFolderContentsThread extends Thread {

    protected BaseActivity mActivity;
    protected String mFolderURLpath;
    protected ReadFolderContents.FolderContentsHandler mOuterHandler;
    
	public ReadFolderContentsThread(BaseActivity activity, String folderURLpath,
	        ReadFolderContents.FolderContentsHandler outerHandler) {
        super();
        mActivity = activity;
        mFolderURLpath = folderURLpath;
        mOuterHandler = outerHandler;
    }

	@Override
	public void run() {
    	// readFolder runs synchronously on this thread, because Jsoup blocks on the network. Both
    	// callbacks below also run here, so they only post work to the UI thread.
    	ReadFolderContents.readFolder(mActivity, mFolderURLpath,
    			new ReadFolderContents.FolderContentsHandler() {

					@Override
					public void deliverContents(
							List<DownloadableElement> contents) {
						// Runs on this background thread
						mActivity.stopWorkingMessage();
						// Callback is responsible for any adapter-related work
						mActivity.runOnUiThread(
								new DeliverContentsRunnable(mActivity,
										mFolderURLpath, contents));
					}

					@Override
					public void deliverError(String errorMsg) {
						// Runs on this background thread
						mActivity.stopWorkingMessage();
						mActivity.runOnUiThread(new DeliverErrorRunnable(errorMsg));
					}
    	});
	}
	
	// This class handles success in reading the remote folder
	public class DeliverContentsRunnable implements Runnable {
		/**
		 * These fields shadow the enclosing thread's fields of the same names.
		 */
		private Activity mActivity;
		private String mFolderURLpath;
		private List<DownloadableElement> mContents;
		
		// Constructor just saves away our parms - do all the work in run()
		public DeliverContentsRunnable(Activity activity,
				String folderURLpath, List<DownloadableElement> contents) {
			super();
			mActivity = activity;
			mFolderURLpath = folderURLpath;
			mContents = contents;
		}
		
		// Hand the contents to the caller's handler on the UI thread.
		public void run() {
			// Runs on the UI thread, so the outer handler may touch views and adapters.
			mOuterHandler.deliverContents(mContents);
		}
	}

	// This class delivers errors for read folder requests.
	public class DeliverErrorRunnable implements Runnable {
		private String mErrorText;
		
		public DeliverErrorRunnable(String errorText) {
			mErrorText = errorText;
		}
		
		public void run() {
			mOuterHandler.deliverError(mErrorText);
		}
	}

}
