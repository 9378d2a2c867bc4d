package com.MideDor.getthere;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads one URL with GET into the handler's stream. It reports progress, then either
 * completion or an error by exception class name. sCurrentDownload is only read and written
 * through the static methods; run never sets it.
 */
public class DownloadFileRunnable implements Runnable {
	
	/**
	 * The DownloadHandler of the download in progress, or null if none.
	 */
	static DownloadHandler sCurrentDownload;
	
	// data about how/what to download
	final static protected int BUFFER_SIZE = 1024;
	protected String mURL;
	protected DownloadHandler mHandler;
	protected Map<String, String> mDownloadMoreInfo;
	protected boolean mGiveProgressUpdates;
	protected long mUncompressedFileSize;
	protected volatile boolean mCanceled;
	
	/**
     * Clear information about a previous download.
     */
    static public void clearCurrentDownload(){
    	sCurrentDownload = null;
    }
    static public DownloadHandler getCurrentDownload() {
    	return sCurrentDownload;
    }
    
    /**
     * 
     * @return true if a download is in progress.
     */
    static public boolean isDownloadInProgress() {
    	return ( sCurrentDownload != null );
    }
    
    static public void setCurrentDownload(DownloadHandler newDownload) {
    	sCurrentDownload = newDownload;
    }
    /**
	 * Download the file as specified in the parameters.
	 * @param urlString
	 * @param doProgress if true, the handler will get progress updates
	 * @param uncompressedFileSize size of the file if doProgress is true
	 * @param handler indicates what to do with the downloaded file and call-back environment
	 * @param parm extra request properties
	 */
	public DownloadFileRunnable(String urlString,
			boolean doProgress, long uncompressedFileSize,
			DownloadHandler handler, Map<String, String> parm) {
		mURL = urlString;
		mHandler = handler;
		mDownloadMoreInfo = parm;
		mGiveProgressUpdates = doProgress;
		mUncompressedFileSize = uncompressedFileSize;
		mCanceled = false;
	}
	
	public void cancelDownload() {
		mCanceled = true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 * Any exception is reported to the handler by class name.
	 */
	@Override
	public void run() {
		try {// download the file
		HttpURLConnection urlConnection = (HttpURLConnection)
	               (new URL(mURL)).openConnection();
	         urlConnection.setRequestMethod("GET");
	         // 90000 ms is a 90-second read timeout.
	         urlConnection.setReadTimeout(90000);
	         // mDownloadMoreInfo must be non-null. Its entries are sent as request headers ahead
	         // of the fixed Referer.
	         for ( String key : mDownloadMoreInfo.keySet() ) {
	        	 urlConnection.addRequestProperty(key, mDownloadMoreInfo.get(key));
	         }
	         urlConnection.addRequestProperty("Referer", "download");
	         urlConnection.connect();   
	         
	         long fileLength = mUncompressedFileSize; // length of file (uncompressed)
	         // download the file
	         InputStream input = new BufferedInputStream(urlConnection.getInputStream());
	         OutputStream output = mHandler.getOutputStream();
	         
	          byte data[] = new byte[BUFFER_SIZE];
	          long total = 0;
	          long lastPercent = -1;
	          int count;
	          long percent;
	          // Cancel is checked after each read and before writing, so the chunk just read is
	          // dropped.
	          while ((count = input.read(data)) != -1) {
	              if ( mCanceled )  // user canceled the download
	            	     break;
	              total += count;
	              output.write(data, 0, count);

	              // did completion percent change?
	              // Without a known size (the size lookup failed) no progress is reported.
	              if ( mGiveProgressUpdates && fileLength > 0 ) {
	            	  // Progress is measured against the uncompressed size given by the caller.
	            	  // For example, 512000 of 1024000 bytes gives 50. A callback goes out only
	            	  // when the whole percent rises, so at most 101 are sent.
	            	  percent = ( 100 * total / fileLength );
	            	  if ( percent > lastPercent  ) {
	            		  mHandler.downloadProgress(total, fileLength);
	            		  lastPercent = percent;
	            	  }
	              } 
	          }     

	          // flush and close streams
	          output.flush();
	         // Streams are closed on cancel as well. A canceled download then sends neither
	         // completion nor an error.
	         output.close();
	         input.close();
	         urlConnection.disconnect();
	         if ( mCanceled )  // user canceled the download
	        	 return;
	         
	         mHandler.downloadCompleted();
		} catch (Exception e) {
			mHandler.downloadError(e.getClass().getName());
		} 
	}

}
