/*
 * Replacement for xUtils 2's HttpHandler (that library is not served here): one download over
 * java.net.HttpURLConnection on a background thread, resuming a partial file with a Range request.
 * A status of 300 or more fails with that code. Progress, the end and cancel() reach the callback
 * on the main thread.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlike xUtils 2, whose HttpHandler is a generic PriorityAsyncTask run by HttpUtils, this stub is
 * a plain Thread that only downloads to a file.
 */
public class HttpHandler extends Thread {
    private static final long LOADING_INTERVAL_MS = 200;

    private final String url;
    private final File target;
    private final boolean autoResume;
    private final RequestCallBack<File> callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public HttpHandler(String url, File target, boolean autoResume, RequestCallBack<File> callback) {
        this.url = url;
        this.target = target;
        this.autoResume = autoResume;
        this.callback = callback;
    }

    /** Stops the download; the callback then gets onCancelled. */
    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        mainHandler.post(callback::onCancelled);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            File folder = target.getParentFile();
            if (folder != null) folder.mkdirs();
            long done = autoResume && target.isFile() ? target.length() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
            int status = connection.getResponseCode();
            if (status >= 300) {
                fail(new HttpException(status, connection.getResponseMessage(), null));
                return;
            }
            if (status != HttpURLConnection.HTTP_PARTIAL) done = 0;
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : done + length;
            byte[] buffer = new byte[8192];
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target, done > 0)) {
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= LOADING_INTERVAL_MS || done == total) {
                        lastReport = now;
                        long current = done;
                        post(() -> callback.onLoading(total, current, false));
                    }
                }
            }
            post(() -> callback.onSuccess(new ResponseInfo<>(target)));
        } catch (IOException e) {
            fail(new HttpException(0, e.getMessage(), e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void fail(HttpException error) {
        post(() -> callback.onFailure(error, error.getMessage()));
    }

    /** Runs on the main thread unless the download was cancelled. */
    private void post(Runnable call) {
        mainHandler.post(() -> {
            if (!cancelled) call.run();
        });
    }
}
