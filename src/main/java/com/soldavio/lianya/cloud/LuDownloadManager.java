package com.soldavio.lianya.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import object.p2pipcam.utils.LuLog;

/**
 * Fetches cloud recording segments one at a time on a worker thread. Each chunk is handed to the
 * segment's mInterface as it arrives (handleFileData, with finished set on the last call), and the
 * segment is kept at its localPath, so a segment already there is read from disk instead.
 */
public class LuDownloadManager {
    private static final String TAG = "LuDownloadManager";
    private static final int CHUNK_SIZE = 32 * 1024;
    private static final int TIMEOUT_MS = 15000;

    private static LuDownloadManager mInstance = null;

    private final Context m_context;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private LuDownloadManager(Context context) {
        m_context = context.getApplicationContext();
    }

    public static synchronized LuDownloadManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LuDownloadManager(context);
        }
        return mInstance;
    }

    /**
     * Queues the segment. Whatever happens, its interface gets a last call with finished set, so
     * a waiting screen can always close. A false return from handleFileData stops the transfer.
     */
    public void download(final LuCloudTimeInfoModel model) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                if (model.localPath != null && new File(model.localPath).exists()) {
                    ok = readLocal(model);
                } else {
                    ok = fetch(model);
                }
                LuLog.d(TAG, "download " + model.displayName + (ok ? " done" : " failed"));
            }
        });
    }

    private boolean readLocal(LuCloudTimeInfoModel model) {
        File file = new File(model.localPath);
        model.fileSize = file.length();
        model.receivedSize = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            boolean ok = pump(model, in, null);
            model.downloadState = 2;
            return ok;
        } catch (IOException e) {
            LuLog.e(TAG, "read " + model.localPath + ": " + e);
            finish(model);
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Downloads cloudPath into tmpPath, renamed to localPath when complete. A partial tmp file
     * from an earlier run is started over, since the parser needs the stream from its head.
     */
    private boolean fetch(LuCloudTimeInfoModel model) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        File tmpFile = (model.tmpPath != null) ? new File(model.tmpPath) : null;
        model.downloadState = 1;
        model.receivedSize = 0;
        try {
            conn = (HttpURLConnection) new URL(model.cloudPath).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + code);
            }
            model.fileSize = conn.getContentLength();
            in = conn.getInputStream();
            if (tmpFile != null) {
                File dir = tmpFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                out = new FileOutputStream(tmpFile, false);
            }
            boolean complete = pump(model, in, out);
            closeQuietly(out);
            out = null;
            if (complete && tmpFile != null && tmpFile.renameTo(new File(model.localPath))) {
                model.downloadState = 2;
            } else {
                model.downloadState = 0;
            }
            return complete;
        } catch (IOException e) {
            LuLog.e(TAG, "fetch " + model.cloudPath + ": " + e);
            model.downloadState = 0;
            finish(model);
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Hands every chunk to the interface and writes it to out, if given. Returns true when the
     * whole stream was read, false when the interface asked to stop.
     */
    private boolean pump(LuCloudTimeInfoModel model, InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[CHUNK_SIZE];
        int len;
        while ((len = in.read(buf)) > 0) {
            if (out != null) {
                out.write(buf, 0, len);
            }
            model.receivedSize += len;
            if (model.mInterface != null) {
                // A copy, since the receiver may keep it.
                byte[] chunk = new byte[len];
                System.arraycopy(buf, 0, chunk, 0, len);
                if (!model.mInterface.handleFileData(chunk, len, false)) {
                    finish(model);
                    return false;
                }
            }
        }
        finish(model);
        return true;
    }

    private void finish(LuCloudTimeInfoModel model) {
        if (model.mInterface != null) {
            model.mInterface.handleFileData(new byte[0], 0, true);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
