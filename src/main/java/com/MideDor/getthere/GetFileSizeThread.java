package com.MideDor.getthere;

import android.app.Activity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class to handle getting the size of a file to download.  For
 * huge files it can take a lot of time, so we do it in the background.
 *
 */
public class GetFileSizeThread extends Thread {
	
	/**
	 * Name to display to user during download attempt.
	 */
	protected String mDisplayName;
	
	/**
	 * The path of the file we are trying to get the size of.
	 */
	protected String mURL;
	
	/**
	 * The base URL of the download site -- all the other pathnames and names
	 * are tacked onto this.
	 */
	protected String mDownloadSite;
	
	/**
	 * Flag as to whether a script on the download site can report the
	 * file size.
	 */
	protected boolean mCGIavailable;
	
	/**
	 * Path of the script that reports the uncompressed file size
	 * for the file being downloaded.  Only meaningful if <code>mCGIavailable</code>
	 * is true.
	 */
	protected String mUncompressedFileSizeURL;

	/**
	 * The path of the file we are trying to download.
	 */
	protected String mDownloadPathname;
	
	/**
	 * The activity making use of this thread.  Needed for calling back on the
	 * UI thread.
	 */
	protected Activity mActivity;
	
	/**
	 * Object implementing the callback from this object to deliver the
	 * file size.
	 */
	protected FileSizeHandler mHandler;
	
	/**
	 * Constructor.
	 * <br>
     * @param activity Activity running on the UI thread, needed for
     * calling back on the UI thread.
	 * @param displayName The Name to display to user during download attempt
	 * @param url The path of the file we are trying to get the size of.
	 * @param downloadSite The (base) URL of the download site
	 * @param isCGIavailable Indicator of whether a script on the download site
	 * can report the uncompressed file size.
	 * @param downloadPathname The path (including zip filename) of the file to download.
	 * @param uncompressedFileSizeURL The path to the uncompressed file size CGI script
	 * @param handler Object that implements callback for delivering the file size
	 */
	public GetFileSizeThread(Activity activity, String displayName, String url,
			String downloadSite, boolean isCGIavailable,
			String downloadPathname, String uncompressedFileSizeURL,
			FileSizeHandler handler) {
    	mActivity = activity;
    	mDisplayName = displayName;
    	mURL = url;
    	mDownloadSite = downloadSite;
    	mCGIavailable = isCGIavailable;
    	mDownloadPathname = downloadPathname;
    	mUncompressedFileSizeURL = uncompressedFileSizeURL;
    	mHandler = handler;
	}

	/**
	 * Calls the method that actually gets the file size from the server.
	 * Then calls the callback to deliver results.
	 */
	@Override public void run() {
		// Exactly one callback is posted to the UI thread: the size on success, or fileSizeError
		// for any exception from either lookup.
		try {
			long fileSize;
			// With the script, the size comes from its output; otherwise the HTTP Content-Length
			// of the file itself is used.
			if (mCGIavailable)
				fileSize = getFileSizeFromCGI(mDownloadSite, mUncompressedFileSizeURL,
						mDownloadPathname);
			else
				fileSize = getFileSize(mURL);
			// A size of -1 from an unknown Content-Length is delivered as a normal size, not as an
			// error.
			mActivity.runOnUiThread(new DeliverFileSizeRunnable(fileSize, mHandler));
		} catch (Exception e) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mHandler.fileSizeError();
				}
			});
		}
	}
	
	/**
	 * This method runs on the background thread and gets the file size from the server.
	 * <br>
     * @param urlString The URL of the file to get the size of.
	 * @return the file size
	 * @throws Exception if we are unable to open a URL connection.
	 */
	public long getFileSize(String urlString) throws Exception {
		URL url = new URL(urlString);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.addRequestProperty("Referer", "getsize");
			// Overrides the default Accept-Encoding so the reported length is not that of a
			// compressed transfer.
			conn.setRequestProperty("Accept-Encoding", "");
			conn.connect();
			long fileLength = conn.getContentLength();  // -1 if unknown; may be wrong if file is > 2gb
			return fileLength;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// The connection is released on every path, including failures.
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * This method runs on the background thread and gets the file size
	 * from the output of a CGI script on the server.
	 * <br>
     * @param site The base path of the download site
	 * @param sizeURL The path of the script (relative to <code>site</code>)
	 * @param filePath The path of the file that we're sizing
	 * @return the file size
	 * @throws Exception if we are unable to open a URL connection.
	 */
	public long getFileSizeFromCGI(String site, String sizeURL, String filePath) throws Exception {
		// Parts are joined with no separator, so any slash or query delimiter must already be in
		// site, sizeURL or filePath. Example: "a/" + "size?f=" + "maps/x.zip" gives
		// "a/size?f=maps/x.zip".
		String urlString = site + sizeURL + filePath;
		URL url = new URL(urlString);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.addRequestProperty("Referer", "getsize");
			conn.connect();
			InputStream stream = conn.getInputStream();
			InputStreamReader isr  =new InputStreamReader(stream);
			LineNumberReader lnr = new LineNumberReader(isr);
			// Only the first line is read, and it must hold a bare decimal integer. An empty
			// response gives a null line, parseLong throws, and the caller ends in fileSizeError.
			String s = lnr.readLine();
			long fileSize = Long.parseLong(s);
			stream.close();
			return fileSize;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	
    /**
     * Callback to deliver the file size to the object that initiated
     * the GetFileSizeThread.
     * The callback methods are invoked on the UI thread.
     */
    public interface FileSizeHandler {
    	
    	/**
    	 * This method will be invoked when the resulting file size has
    	 * been calculated, on the UI thread. Not to be invoked if the
    	 * file size calculation results in an exception.
    	 * @param fileSize The file size to deliver.  
    	 */
    	void deliverFileSize(long fileSize);
    	
    	/**
    	 * This method will be invoked when getting the file size
    	 * fails with an exception.
    	 */
    	void fileSizeError();
    }
    
    /**
     * Helper class to run on the UI thread to call back with
     * the results.
     *
     */
    protected class DeliverFileSizeRunnable implements Runnable {
    	
    	/**
    	 * The file size.
    	 */
    	protected long mFileSize;
    	
    	/**
    	 * The handler to call back with the file size.
    	 */
    	protected FileSizeHandler mHandler;
    	
    	/**
    	 * Constructor
    	 * <br>
         * @param fileSize The file size to pass to the handler when we run
    	 * @param handler The handler to call back with the file size
    	 */
    	public DeliverFileSizeRunnable(long fileSize, FileSizeHandler handler) {
    		mFileSize = fileSize;
    		mHandler = handler;
    	}

    	/**
    	 * Tell the handler to deliver the file size.
    	 */
    	public void run() {
    		// Runs on the UI thread because it is posted through runOnUiThread.
    		mHandler.deliverFileSize(mFileSize);
    	}
    }
}
