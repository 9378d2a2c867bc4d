/*
 * Stand-in for the OneDrive Live SDK, written for this project from its callers
 * (ODDownloadManager); not the maker's code. The "OneDrive" it serves is the local folder
 * named by the system property onedrive.root (see LiveAuthClient).
 */
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves the session's folder. Paths (any "?query" is ignored):
 *   "/me/skydrive/shared"  - the entries of the root folder;
 *   "/<id>/files"          - the entries of the folder with that id;
 *   "<id>/content"         - the bytes of the file with that id (downloadAsync).
 * A listing answers {"data":[{"id","name","size","updated_time"}, ...]} sorted by name; an id is
 * the URL-encoded path of the entry below the root. Listeners are called on the main thread.
 */
public class LiveConnectClient {

    private static final String SHARED_PATH = "me/skydrive/shared";
    private static final String FILES_SUFFIX = "/files";
    private static final String CONTENT_SUFFIX = "/content";
    private static final int BUFFER_SIZE = 64 * 1024;

    private final LiveConnectSession mSession;

    public LiveConnectClient(LiveConnectSession pSession) {
        mSession = pSession;
    }

    public LiveOperation getAsync(String pPath, final LiveOperationListener pListener) {
        JSONObject result = null;
        LiveOperationException error = null;
        try {
            String path = stripPath(pPath);
            if (path.equals(SHARED_PATH)) {
                result = listFolder("");
            }
            else if (path.endsWith(FILES_SUFFIX)) {
                result = listFolder(pathOfId(path.substring(0, path.length() - FILES_SUFFIX.length())));
            }
            else {
                // Any other path fails here, whereas the Live SDK sends the path to its REST
                // service and passes on that service's answer.
                throw new LiveOperationException("Unknown path: " + pPath);
            }
        } catch (LiveOperationException e) {
            error = e;
        }
        final LiveOperation operation = new LiveOperation(result);
        final LiveOperationException failure = error;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    pListener.onComplete(operation);
                }
                else {
                    pListener.onError(failure, operation);
                }
            }
        });
        return operation;
    }

    /**
     * Copies the file's bytes into pFile on a background thread, reporting progress after each
     * block written.
     */
    public LiveDownloadOperation downloadAsync(final String pPath, final File pFile, final LiveDownloadOperationListener pListener) {
        final LiveDownloadOperation operation = new LiveDownloadOperation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = stripPath(pPath);
                    if (!path.endsWith(CONTENT_SUFFIX)) {
                        throw new LiveOperationException("Unknown path: " + pPath);
                    }
                    File source = new File(mSession.getRoot(), pathOfId(path.substring(0, path.length() - CONTENT_SUFFIX.length())));
                    if (!source.isFile()) {
                        throw new LiveOperationException("File not found: " + pPath);
                    }
                    final int total = (int)source.length();
                    InputStream in = new FileInputStream(source);
                    try {
                        OutputStream out = new FileOutputStream(pFile);
                        try {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int done = 0;
                            int count;
                            while (((count = in.read(buffer)) > 0) && !operation.isCanceled()) {
                                out.write(buffer, 0, count);
                                done += count;
                                final int remaining = total - done;
                                postDownloadEvent(operation, new Runnable() {
                                    @Override
                                    public void run() {
                                        pListener.onDownloadProgress(total, remaining, operation);
                                    }
                                });
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    postDownloadEvent(operation, new Runnable() {
                        @Override
                        public void run() {
                            pListener.onDownloadCompleted(operation);
                        }
                    });
                } catch (LiveOperationException e) {
                    postDownloadFailed(operation, pListener, e);
                } catch (IOException e) {
                    postDownloadFailed(operation, pListener, new LiveOperationException(e.toString()));
                }
            }
        }).start();
        return operation;
    }

    static void runOnMainThread(Runnable pRunnable) {
        new Handler(Looper.getMainLooper()).post(pRunnable);
    }

    /** Nothing more reaches the listener once the operation is canceled. */
    private static void postDownloadEvent(final LiveDownloadOperation pOperation, final Runnable pEvent) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!pOperation.isCanceled()) {
                    pEvent.run();
                }
            }
        });
    }

    private static void postDownloadFailed(final LiveDownloadOperation pOperation, final LiveDownloadOperationListener pListener,
                                           final LiveOperationException pException) {
        postDownloadEvent(pOperation, new Runnable() {
            @Override
            public void run() {
                pListener.onDownloadFailed(pException, pOperation);
            }
        });
    }

    /** Drops any query and the leading "/". */
    private static String stripPath(String pPath) {
        int query = pPath.indexOf('?');
        String path = (query < 0) ? pPath : pPath.substring(0, query);
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static String pathOfId(String pId) throws LiveOperationException {
        try {
            return URLDecoder.decode(pId, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new LiveOperationException("Bad id: " + pId);
        }
    }

    private JSONObject listFolder(String pRelativePath) throws LiveOperationException {
        File[] entries = new File(mSession.getRoot(), pRelativePath).listFiles();
        if (entries == null) {
            throw new LiveOperationException("Not a folder: " + pRelativePath);
        }
        Arrays.sort(entries);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONArray data = new JSONArray();
            for (File entry : entries) {
                String relativePath = pRelativePath.isEmpty() ? entry.getName() : pRelativePath + "/" + entry.getName();
                JSONObject item = new JSONObject();
                item.put("id", URLEncoder.encode(relativePath, "UTF-8"));
                item.put("name", entry.getName());
                item.put("size", entry.isFile() ? entry.length() : 0);
                item.put("updated_time", dateFormat.format(new Date(entry.lastModified())));
                data.put(item);
            }
            JSONObject result = new JSONObject();
            result.put("data", data);
            return result;
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new LiveOperationException(e.toString());
        }
    }
}
