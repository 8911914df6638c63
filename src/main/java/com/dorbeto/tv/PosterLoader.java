/*
 * Loads remote poster images into ImageViews, backed by a byte-sized in-memory LRU cache, a disk
 * cache named by a SHA-256 hash of the URL, and a three-thread pool. Calls to load for the same
 * URL share one entry in pending, so one fetch serves every waiting view. Results come back
 * through the main-looper handler and are applied only to views whose tag is still the Target made
 * for that request. fetch prefers a fresh disk copy, otherwise downloads and decodes with
 * downsampling, then stores the bytes and trims the directory; close sets a flag that every later
 * step checks.
 */
package com.dorbeto.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PosterLoader {
    /**
     * Targets are compared by reference against the view tag; the fallback view stays visible
     * until an image is shown and is carried from one request to the next.
     */
    static final class Target { final String url; final View fallback; Target(String url, View fallback) { this.url = url; this.fallback = fallback; } }
    /**
     * Disk budget of 64 MiB in total; files older than seven days, counted in milliseconds, are
     * treated as stale.
     */
    static final long DISK_LIMIT = 64L * 1024L * 1024L; static final long IMAGE_TTL = 7L * 24L * 60L * 60L * 1000L;
    final File directory; final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Three fixed threads and at most 64 queued tasks; when both are full, AbortPolicy throws
     * RejectedExecutionException, which load handles by retrying later.
     */
    final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Sized in bytes: a 640x960 bitmap in the default ARGB_8888 config counts 2,457,600, so about
     * six such posters fit in 16 MiB.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) { @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); } };
    volatile boolean closed = false;
    /**
     * Guarded by locking on itself; an entry means a fetch for that URL is queued or running.
     */
    final Map<String, ArrayList<Waiting>> pending = new HashMap<>();
    PosterLoader(Context context) { directory = new File(context.getCacheDir(), "artwork"); directory.mkdirs(); }
    void load(String url, ImageView image) {
        Object raw = image.getTag();
        // A fresh target per request keeps results of earlier requests for a reused view from matching.
        Target current = new Target(url, raw instanceof Target ? ((Target) raw).fallback : null);
        image.setTag(current);
        image.setImageDrawable(null);
        if (current.fallback != null) current.fallback.setVisibility(View.VISIBLE);
        // Returning after the reset leaves the view empty with its fallback shown.
        if (url == null || url.isEmpty() || closed) return;
        Bitmap cached = cache.get(url);
        if (cached != null) { show(image, current, cached); return; }
        // Only the first request for a URL creates the list and submits a task; later ones just
        // join it.
        synchronized (pending) {
            ArrayList<Waiting> waiting = pending.get(url);
            if (waiting != null) { waiting.add(new Waiting(image, current)); return; }
            ArrayList<Waiting> created = new ArrayList<>(); created.add(new Waiting(image, current)); pending.put(url, created);
        }
        // Before fetching, the worker skips the download if no waiter still shows its own target.
        // Exceptions are swallowed so the main-thread post always runs and removes the pending
        // entry.
        try { pool.execute(() -> { Bitmap bitmap = null; try { boolean wanted; synchronized (pending) { wanted = false; ArrayList<Waiting> waiting = pending.get(url); if (waiting != null) for (Waiting item : waiting) { ImageView view = item.image.get(); if (view != null && view.getTag() == item.target) { wanted = true; break; } } } if (wanted && !closed) bitmap = fetch(url); if (bitmap != null && !closed) cache.put(url, bitmap); } catch (Exception ignored) {} final Bitmap result = bitmap; main.post(() -> { ArrayList<Waiting> owners; synchronized (pending) { owners = pending.remove(url); } if (closed || result == null || owners == null) return; for (Waiting item : owners) { ImageView view = item.image.get(); if (view != null && view.getTag() == item.target) show(view, item.target, result); } }); });
        } catch (RejectedExecutionException ignored) { synchronized(pending){pending.remove(url);} main.postDelayed(()->{if(!closed&&image.getTag()==current&&image.isShown())load(url,image);},350); }
    }
    void show(ImageView image, Target target, Bitmap bitmap) { image.setImageBitmap(bitmap); if (target.fallback != null) target.fallback.setVisibility(View.GONE); }
    /**
     * A disk copy is used only if it exists, is under seven days old and at most 3 MiB; one that
     * fails to decode is deleted and downloaded again.
     */
    Bitmap fetch(String value) throws Exception { File disk = diskFile(value); if (disk.exists() && System.currentTimeMillis() - disk.lastModified() < IMAGE_TTL && disk.length() <= 3L * 1024L * 1024L) { try (InputStream stream = new FileInputStream(disk); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) output.write(buffer,0,count); Bitmap cached = decode(output.toByteArray()); if (cached != null) return cached; } disk.delete(); }
        URL url = new URL(value);
        for (int i = 0; i < 5; i++) {
            // Automatic redirects are off, so every hop is checked again for scheme and embedded
            // user info.
            if (!(url.getProtocol().equals("http") || url.getProtocol().equals("https")) || url.getUserInfo() != null) return null;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(4000); connection.setReadTimeout(4000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", "DorbeTo/0.6 Android");
            int status;
            try { status = connection.getResponseCode();
                // A relative Location is resolved against the current URL before the next hop.
                if (status >= 300 && status < 400) { String location = connection.getHeaderField("Location"); if (location == null) return null; url = new URL(url, location); continue; }
                if (status != 200) return null;
                // Reading stops once the body passes 3 MiB; the bytes are written to a temp file
                // and renamed, so the cache path never holds a half-written file.
                try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) { output.write(buffer,0,count); if (output.size() > 3 * 1024 * 1024) return null; } byte[] data = output.toByteArray(); Bitmap bitmap = decode(data); if (bitmap != null) { /* a failed disk write still returns the decoded image */ try { File temporary = File.createTempFile("poster-", ".tmp", directory); try (OutputStream out = new FileOutputStream(temporary)) { out.write(data); } if (!temporary.renameTo(disk)) temporary.delete(); trimDisk(); } catch (IOException ignored) {} } return bitmap; }
            } finally { connection.disconnect(); }
        }
        // Reached after five redirects in a row.
        return null; }
    /**
     * Same URL, same file: 64 hex characters plus ".image".
     */
    File diskFile(String url) throws Exception { byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8")); StringBuilder builder = new StringBuilder(); for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b & 255)); return new File(directory, builder + ".image"); }
    /**
     * Sorted oldest first, so the oldest files go until the total is within 64 MiB; stale files
     * are removed wherever they fall.
     */
    synchronized void trimDisk() { File[] files = directory.listFiles(); if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified)); long total = 0; for (File file : files) total += file.length(); for (File file : files) if (total > DISK_LIMIT || System.currentTimeMillis() - file.lastModified() > IMAGE_TTL) { long size=file.length(); if (file.delete()) total -= size; } }
    /**
     * Scale doubles until both sides fit 640x960: for 2000x3000, 2 still leaves 1000 wide, 4 gives
     * 500x750, so inSampleSize is 4.
     */
    Bitmap decode(byte[] data) { BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null; BitmapFactory.Options options = new BitmapFactory.Options(); int scale = 1; while (bounds.outWidth / scale > 640 || bounds.outHeight / scale > 960) scale *= 2; options.inSampleSize = scale; return BitmapFactory.decodeByteArray(data, 0, data.length, options); }
    /**
     * Weak references keep pending lists from holding on to detached views.
     */
    static final class Waiting {final WeakReference<ImageView> image;final Target target;Waiting(ImageView image,Target target){this.image=new WeakReference<>(image);this.target=target;}}
    /**
     * Setting closed first makes running tasks and already-posted callbacks return early; removing
     * callbacks also drops queued retries.
     */
    void close() { closed = true; pool.shutdownNow(); main.removeCallbacksAndMessages(null); synchronized (pending) { pending.clear(); } cache.evictAll(); }
}
