/*
 * Keeps one lazily created, shared manager that records at most one map download handler at a
 * time, so "download in progress" just means a handler is recorded. Callers set the handler when a
 * download starts and clear or cancel it afterwards; cancelling asks the handler to stop before
 * forgetting it.
 */
package com.MideDor.getthere;

public class MapDownloadManager {
    protected static final String TAG = "GT";

    protected static MapDownloadManager sDownloadManager = null;

    protected DownloadToFileHandler mCurrentDownload = null;

    public static MapDownloadManager getDownloadManager() {
        if (sDownloadManager == null) sDownloadManager = new MapDownloadManager();
        return (sDownloadManager);
    }

    /**
     * Cancels the download and then forgets its handler.
     */
    public void cancelCurrentDownload() {
        DownloadToFileHandler d = getCurrentDownload();
        if (d == null) return;
        d.cancelDownload();
        // Forgetting the handler after cancelling makes downloadInProgress return false again.
        clearCurrentDownload();
        return;
    }

    public void clearCurrentDownload() {
        mCurrentDownload = null;
    }

    public boolean downloadInProgress() {
        return (mCurrentDownload != null);
    }

    public DownloadToFileHandler getCurrentDownload() {
        return mCurrentDownload;
    }


    public void setCurrentDownload(DownloadToFileHandler download) {
        mCurrentDownload = download;
    }

    /**
     * Plain holder for one map's file name, display name, id, size and date text.
     */
    public class AvailableMap {
        public String filename;
        public String displayName;
        public String fileID;
        public int filesize;
        public String dateString;

        public AvailableMap(String loc, String disp, String id, int size, String dateact) {
            filename = loc;
            displayName = disp;
            fileID = id;
            filesize = size;
            dateString = dateact;
        }
    }

}
