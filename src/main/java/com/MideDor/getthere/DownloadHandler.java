package com.MideDor.getthere;

import java.io.OutputStream;

/**
 * Callbacks for one download. DownloadFileRunnable asks for one output stream, then calls at most
 * one of downloadCompleted or downloadError.
 */
public interface DownloadHandler {

	/**
	 * @throws Exception; this method creates a new outputStream
	 */
	public OutputStream getOutputStream() throws Exception;
	
	/**
	 * call back method after successful download completion 
	 */
	public void downloadCompleted();
	
	/**
	 * 
     * call back method after download error
	 * @param errorMsg
	 */
	public void downloadError(String errorMsg);

	/**
	 * Call back method during download to display progress
	 * @param current byte count downloaded so far
	 * @param total expected byte count
	 */
	public void downloadProgress(long current, long total);

	/**
	 * Is cancelling possible?
	 * @return true if cancelling is possible
	 */
	public boolean canCancelDownload();

	/**
	 * Cancel the download
	 */
	public void cancelDownload();
}
