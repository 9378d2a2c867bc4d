/*
 * Stand-in for the OneDrive Live SDK, written for this project from its callers
 * (ODDownloadManager); not the maker's code. The "OneDrive" it serves is the local folder
 * named by the system property onedrive.root (see LiveAuthClient).
 */
package com.microsoft.live;

import java.io.File;

/**
 * A signed-in session: its access token and the folder that holds the user's OneDrive.
 */
public class LiveConnectSession {

    private final String mAccessToken;
    private final File mRoot;

    LiveConnectSession(String pAccessToken, File pRoot) {
        mAccessToken = pAccessToken;
        mRoot = pRoot;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    File getRoot() {
        return mRoot;
    }
}
