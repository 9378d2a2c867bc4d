/*
 * Stand-in for the OneDrive Live SDK, written for this project from its callers
 * (ODDownloadManager); not the maker's code. The "OneDrive" it serves is the local folder
 * named by the system property onedrive.root (see LiveAuthClient).
 */
package com.microsoft.live;

/**
 * One running download. After cancel() the copy stops and the listener hears nothing more.
 */
public class LiveDownloadOperation {

    private volatile boolean mCanceled = false;

    public void cancel() {
        mCanceled = true;
    }

    boolean isCanceled() {
        return mCanceled;
    }
}
