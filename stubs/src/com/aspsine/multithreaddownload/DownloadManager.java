// Stand-in for com.aspsine:multithreaddownload's DownloadManager (not served): a small downloader that
// fetches each request over HTTP on its own thread into folder/name and reports to its CallBack on the
// main thread. Tasks are known by their tag; pausing keeps the partial file, cancelling a running task
// removes it, and deleting removes the file and forgets the task. A cancelled or deleted task reports
// nothing more, not even what it had posted already.
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Task per tag in a map guarded by the manager's lock. Pause and cancel only change the
 * task's volatile state, which the copy loop checks before each buffer read. endWith then marks
 * the task ENDED under the same lock, so a cancel that arrives after that only silences callbacks.
 * This stub uses a single connection, and because the output stream truncates the file, a paused
 * download restarts from zero. The library instead splits range-supporting downloads across
 * threads and resumes paused ones.
 */
public class DownloadManager {
    private static final int RUNNING = 0, PAUSED = 1, CANCELED = 2, ENDED = 3;
    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Task> tasks = new HashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /** Starts the request under tag unless a download with that tag is running already. */
    public synchronized void download(Context context, DownloadRequest request, String tag, CallBack callBack) {
        Task task = tasks.get(tag);
        if (task != null && task.state == RUNNING)
            return;
        task = new Task(request, callBack);
        tasks.put(tag, task);
        new Thread(task, "download " + tag).start();
    }

    public synchronized void cancel(String tag) {
        Task task = tasks.get(tag);
        if (task == null)
            return;
        task.silenced = true;
        if (task.state == RUNNING)
            task.state = CANCELED;
    }

    public synchronized void cancelAll() {
        for (String tag : new ArrayList<>(tasks.keySet()))
            cancel(tag);
    }

    public synchronized void pauseAll() {
        for (Task task : tasks.values()) {
            if (task.state == RUNNING)
                task.state = PAUSED;
        }
    }

    public synchronized void delete(String tag) {
        cancel(tag);
        Task task = tasks.remove(tag);
        if (task != null)
            task.request.file().delete();
    }

    private class Task implements Runnable {
        final DownloadRequest request;
        final CallBack callBack;
        volatile int state = RUNNING;
        volatile boolean silenced;

        Task(DownloadRequest request, CallBack callBack) {
            this.request = request;
            this.callBack = callBack;
        }

        @Override
        public void run() {
            post(new Runnable() {
                public void run() {
                    callBack.onStarted();
                    callBack.onConnecting();
                }
            });
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    throw new DownloadException(DownloadException.ERROR_HTTP, "HTTP " + status, null);
                String length = connection.getHeaderField("Content-Length");
                final long total = length == null ? -1 : Long.parseLong(length);
                final boolean rangeSupport = "bytes".equals(connection.getHeaderField("Accept-Ranges"));
                post(new Runnable() {
                    public void run() {
                        callBack.onConnected(total, rangeSupport);
                    }
                });
                long finished = copy(connection.getInputStream(), total);
                endWith(finished < total ? new DownloadException(DownloadException.ERROR_IO, "Connection closed early", null) : null);
            } catch (DownloadException e) {
                endWith(e);
            } catch (IOException e) {
                endWith(new DownloadException(DownloadException.ERROR_IO, e.getMessage(), e));
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /** Writes the body to the file, reporting each whole percent; stops early when paused or cancelled. */
        private long copy(InputStream in, final long total) throws IOException, DownloadException {
            request.folder.mkdirs();
            OutputStream out;
            try {
                out = new FileOutputStream(request.file());
            } catch (FileNotFoundException e) {
                throw new DownloadException(DownloadException.ERROR_FILE, e.getMessage(), e);
            }
            long finished = 0;
            int lastPercent = -1;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (state == RUNNING && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    finished += n;
                    final int percent = total > 0 ? (int) (finished * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        final long done = finished;
                        post(new Runnable() {
                            public void run() {
                                callBack.onProgress(done, total, percent);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return finished;
        }

        /** Reports how the download ended: paused, failed (error) or completed; a cancelled one reports nothing. */
        private void endWith(final DownloadException error) {
            synchronized (DownloadManager.this) {
                final int end = state;
                state = ENDED;
                if (end == CANCELED)
                    request.file().delete();
                post(new Runnable() {
                    public void run() {
                        if (end == PAUSED)
                            callBack.onDownloadPaused();
                        else if (error != null)
                            callBack.onFailed(error);
                        else
                            callBack.onCompleted();
                    }
                });
            }
        }

        private void post(final Runnable runnable) {
            handler.post(new Runnable() {
                public void run() {
                    if (!silenced)
                        runnable.run();
                }
            });
        }
    }
}
