/*
 * Stand-in for the videocache library, written for this project from the way the app calls it.
 * It is not the real library: there is no local proxy server, videos are downloaded to a file
 * in the background and played from that file once it is complete.
 */
package com.danikula.videocache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";

    private final FileNameGenerator mFileNameGenerator;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> mListeners = new HashMap<String, List<CacheListener>>();
    private final Set<String> mDownloading = new HashSet<String>();

    /**
     * The real library's server is built from a Context or its Builder and chooses its own cache
     * folder; this stub takes only the file name generator, which alone decides where every cached
     * file goes.
     */
    public HttpProxyCacheServer(FileNameGenerator fileNameGenerator) {
        mFileNameGenerator = fileNameGenerator;
    }

    /**
     * The cached file's uri once it is complete. Until then the original url, and the first call
     * starts the download.
     */
    public String getProxyUrl(String url) {
        File file = mFileNameGenerator.generate(url);
        synchronized (this) {
            if (file.exists()) {
                return Uri.fromFile(file).toString();
            }
            if (mDownloading.add(url)) {
                startDownload(url, file);
            }
        }
        // Until the file is complete, the caller gets the remote url back and fetches it over its
        // own connection, while this stub downloads the same url again in parallel. The real
        // server instead returns a local proxy address that streams and caches over one
        // connection.
        return url;
    }

    /**
     * A listener registered after the file is complete is told so at once.
     */
    public void registerCacheListener(CacheListener listener, String url) {
        File file = mFileNameGenerator.generate(url);
        synchronized (this) {
            List<CacheListener> listeners = mListeners.get(url);
            if (listeners == null) {
                listeners = new ArrayList<CacheListener>();
                mListeners.put(url, listeners);
            }
            listeners.add(listener);
            if (file.exists()) {
                post(listener, file, url, 100);
            }
        }
    }

    /**
     * The listener is told nothing more, whichever url it was registered for.
     */
    public synchronized void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> listeners : mListeners.values()) {
            listeners.remove(listener);
        }
    }

    private void startDownload(final String url, final File file) {
        new Thread("videocache") {
            @Override
            public void run() {
                try {
                    download(url, file);
                } catch (IOException e) {
                    Log.w(TAG, "Download failed: " + url, e);
                } finally {
                    synchronized (HttpProxyCacheServer.this) {
                        mDownloading.remove(url);
                    }
                }
            }
        }.start();
    }

    private void download(String url, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File temp = new File(file.getPath() + ".download");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLength();
            long done = 0;
            int reported = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (total > 0) {
                        int percent = (int) (done * 100 / total);
                        if (percent != reported && percent < 100) {
                            reported = percent;
                            notifyListeners(file, url, percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        synchronized (this) {
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Cannot rename " + temp);
            }
            notifyListeners(file, url, 100);
        }
    }

    private synchronized void notifyListeners(File file, String url, int percent) {
        List<CacheListener> listeners = mListeners.get(url);
        if (listeners != null) {
            for (CacheListener listener : listeners) {
                post(listener, file, url, percent);
            }
        }
    }

    private void post(final CacheListener listener, final File file, final String url, final int percent) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCacheAvailable(file, url, percent);
            }
        });
    }
}
