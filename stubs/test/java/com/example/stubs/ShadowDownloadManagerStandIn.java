// Stands in for the device's download service behind android.app.DownloadManager: enqueue really
// fetches the request's URL into its destination file on a worker thread (under "name-1.ext" and so
// on when that file exists, as the device does), then broadcasts ACTION_DOWNLOAD_COMPLETE with
// EXTRA_DOWNLOAD_ID to the app (also when the download failed). The broadcast comes from the
// device's download provider, another app, so it reaches only receivers registered as exported.
package com.example.stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloadManagerStandIn extends ShadowDownloadManager {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "download-stand-in");
        t.setDaemon(true);
        t.setUncaughtExceptionHandler((th, e) -> e.printStackTrace()); // not the app's crash handler
        return t;
    });
    private static final List<Future<?>> pending = new ArrayList<>();

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest r = Shadow.extract(request);
        Context app = RuntimeEnvironment.getApplication();
        Handler main = new Handler(Looper.getMainLooper());
        r.setStatus(DownloadManager.STATUS_PENDING);
        Future<?> f = worker.submit(() -> {
            r.setStatus(DownloadManager.STATUS_RUNNING);
            Uri dest = r.getDestination();
            // With no destination set, the file goes to the app's own cache directory, whereas the
            // device keeps such downloads in its download service's cache.
            File out = dest != null ? free(new File(dest.getPath())) : new File(app.getCacheDir(), "download-" + id);
            r.setStatus(fetch(r, out) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            main.post(() -> {
                // Calls each matching receiver's onReceive directly on the main looper, ignoring
                // any permission or handler the receiver was registered with, unlike a real
                // broadcast.
                for (ShadowApplication.Wrapper w : Shadow.<ShadowApplication>extract(app).getRegisteredReceivers()) {
                    if ((w.flags & Context.RECEIVER_NOT_EXPORTED) == 0 && w.intentFilter.hasAction(done.getAction())) {
                        w.broadcastReceiver.onReceive(w.context, done);
                    }
                }
            });
        });
        synchronized (pending) { pending.add(f); }
        return id;
    }

    private static File free(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        for (int n = 1; f.exists(); n++) {
            f = new File(f.getParentFile(), dot < 0 ? name + "-" + n : name.substring(0, dot) + "-" + n + name.substring(dot));
        }
        return f;
    }

    private static boolean fetch(ShadowRequest r, File out) {
        try {
            // A bare connection is used: headers added to the request and its allowed network
            // types are ignored here, while the device's download service honours them.
            HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println("download-stand-in: " + r.getUri() + " -> HTTP " + c.getResponseCode());
                return false;
            }
            out.getParentFile().mkdirs();
            long n;
            try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(out)) { n = in.transferTo(o); }
            r.setTotalSize(n);
            r.setBytesSoFar(n);
            return true;
        } catch (Exception e) {
            System.err.println("download-stand-in: " + r.getUri() + " failed: " + e);
            return false;
        }
    }

    /** Test helper: waits for every enqueued download; their broadcasts are then queued on the main looper. */
    public static void awaitDownloads() throws Exception {
        List<Future<?>> all;
        synchronized (pending) { all = new ArrayList<>(pending); }
        for (Future<?> f : all) f.get(30, TimeUnit.SECONDS);
    }

    @Resetter
    public static void reset() {
        synchronized (pending) { pending.clear(); }
        ShadowDownloadManager.reset();
    }
}
