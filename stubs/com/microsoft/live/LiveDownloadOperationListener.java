/*
 * Stand-in for the OneDrive Live SDK, written for this project from its callers
 * (ODDownloadManager); not the maker's code. The "OneDrive" it serves is the local folder
 * named by the system property onedrive.root (see LiveAuthClient).
 */
package com.microsoft.live;

public interface LiveDownloadOperationListener {
    void onDownloadProgress(int pTotalBytes, int pBytesRemaining, LiveDownloadOperation pOperation);
    void onDownloadFailed(LiveOperationException pException, LiveDownloadOperation pOperation);
    void onDownloadCompleted(LiveDownloadOperation pOperation);
}
