/*
 * Fetches a small JSON update feed and, when it names a higher version code than the installed
 * one, shows a dialog that opens the download page. The network read runs on app.worker, and the
 * parsed result is handed back through runOnUiThread, where busy is cleared and the versions are
 * compared. Manual checks report every outcome in a toast, while automatic ones stay silent and
 * are throttled by a timestamp saved in app.prefs.
 */
package com.dorbeto.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class UpdateChecker {
    private static final String FEED = "https://www.lumacast.example/app-download/update.json";
    private static final String DOWNLOAD = "https://lumacast.example/app-download/";
    // Twelve hours between automatic checks
    private static final long INTERVAL = 12 * 60 * 60 * 1000L;
    final MainActivity app;
    /**
     * Set before the background fetch starts and cleared on the UI thread when it ends, so a call
     * made while a check is running returns at once.
     */
    boolean busy = false;

    UpdateChecker(MainActivity app) { this.app = app; }

    void check(boolean manual) {
        if (busy || app.destroyed) return;
        long now = System.currentTimeMillis();
        // Example: with the last stored check 5 hours ago, 5h < 12h, so an automatic call does
        // nothing; manual calls skip this gate.
        if (!manual && now - app.prefs.getLong("updateCheckedAt", 0) < INTERVAL) return;
        busy = true;
        app.worker.execute(() -> {
            JSONObject feed = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(FEED).openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                // With redirects off, a 3xx reply fails the 200 test below.
                c.setInstanceFollowRedirects(false);
                try {
                    if (c.getResponseCode() != 200) throw new Exception("Update feed unavailable");
                    // An unknown length (-1) passes here and is caught by the running size test in
                    // the read loop.
                    if (c.getContentLength() > 8192) throw new Exception("Update feed too large");
                    try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            // Example: after nine full 1024-byte reads the size is 9216 > 8192,
                            // and the read aborts.
                            if (out.size() > 8192) throw new Exception("Update feed too large");
                        }
                        feed = new JSONObject(out.toString("UTF-8"));
                    }
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {
                // A feed that was already parsed is kept even if cleanup fails
            }
            // Null here stands for any failure, whether connecting, reading or parsing.
            final JSONObject result = feed;
            app.runOnUiThread(() -> {
                busy = false;
                if (app.destroyed) return;
                if (result == null) {
                    if (manual) Toast.makeText(app, "Could not check for updates. Try again later.", Toast.LENGTH_LONG).show();
                    return;
                }
                int latestCode = result.optInt("versionCode", 0);
                String latestVersion = result.optString("versionName", "").trim();
                // A missing versionCode defaults to 0, so the feed is rejected.
                if (latestCode < 1 || latestVersion.length() > 32) {
                    if (manual) Toast.makeText(app, "Update information is unavailable.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Stored only after the feed passes validation, so a failed or invalid fetch
                // leaves the next automatic check unthrottled.
                app.prefs.edit().putLong("updateCheckedAt", System.currentTimeMillis()).apply();
                int currentCode = app.appVersionCode();
                // If the installed version code is unknown, even a manual check ends here without
                // a toast.
                if (currentCode < 1) return;
                if (latestCode <= currentCode) {
                    if (manual) Toast.makeText(app, "You have the latest Lumacast version.", Toast.LENGTH_LONG).show();
                    return;
                }
                String details = result.optString("message", "").trim();
                if (details.length() > 180) details = details.substring(0, 180);
                String message = "Lumacast " + latestVersion + " is available."
                        + (details.isEmpty() ? "" : "\n\n" + details)
                        + "\n\nDownload the update from Lumacast?";
                new AlertDialog.Builder(app)
                        .setTitle("Update available")
                        .setMessage(message)
                        .setPositiveButton("Download", (dialog, which) -> {
                            // If no activity can handle the view intent, the exception leads to a
                            // toast with the address to open by hand.
                            try { app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD))); }
                            catch (Exception e) { Toast.makeText(app, "Open lumacast.example/app-download in your browser.", Toast.LENGTH_LONG).show(); }
                        })
                        .setNegativeButton("Later", null)
                        .show();
            });
        });
    }
}
