/*
 * Stand-in for the OneDrive Live SDK, written for this project from its callers
 * (ODDownloadManager); not the maker's code. The "OneDrive" it serves is the local folder
 * named by the system property onedrive.root (see LiveAuthClient).
 */
package com.microsoft.live;

public class LiveAuthException extends Exception {

    public LiveAuthException(String pError) {
        super(pError);
    }

    public String getError() {
        return getMessage();
    }
}
