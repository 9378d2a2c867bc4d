/*
 * Stand-in for the OneDrive Live SDK, written for this project from its callers
 * (ODDownloadManager); not the maker's code. The "OneDrive" it serves is the local folder
 * named by the system property onedrive.root (see LiveAuthClient).
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Signs in to the folder named by the system property onedrive.root. The sign-in completes as
 * CONNECTED with a new session when that folder exists, else it fails with onAuthError.
 * The listener is called later on the main thread.
 */
public class LiveAuthClient {

    public static final String ROOT_PROPERTY = "onedrive.root";

    public LiveAuthClient(Context pContext, String pClientId) {
    }

    public void login(Activity pActivity, Iterable<String> pScopes, final LiveAuthListener pListener) {
        String rootName = System.getProperty(ROOT_PROPERTY);
        final File root = (rootName == null) ? null : new File(rootName);
        LiveConnectClient.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if ((root == null) || !root.isDirectory()) {
                    pListener.onAuthError(new LiveAuthException("No OneDrive folder: " + ROOT_PROPERTY + " = " + root), null);
                }
                else {
                    LiveConnectSession session = new LiveConnectSession(UUID.randomUUID().toString(), root);
                    pListener.onAuthComplete(LiveStatus.CONNECTED, session, null);
                }
            }
        });
    }
}
