/*
 * Stand-in for the OneDrive Live SDK, written for this project from its callers
 * (ODDownloadManager); not the maker's code. The "OneDrive" it serves is the local folder
 * named by the system property onedrive.root (see LiveAuthClient).
 */
package com.microsoft.live;

import org.json.JSONObject;

/**
 * The answer of one getAsync call; null when the call failed.
 */
public class LiveOperation {

    private final JSONObject mResult;

    LiveOperation(JSONObject pResult) {
        mResult = pResult;
    }

    public String getRawResult() {
        return (mResult == null) ? null : mResult.toString();
    }

    public JSONObject getResult() {
        return mResult;
    }
}
