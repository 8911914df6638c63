/*
 * Builds the account screen: a header, the stored profile name with edit and switch-account
 * buttons, a subscription card with days left, an account card with dates, plan, connections,
 * username and server, tool buttons for refreshing content, checking updates and showing the
 * version, and a bottom row for playback settings and sign out. Values come from activity.account,
 * the user_info object stored at sign-in, and from preferences. Layout follows activity.wide():
 * cards and tools sit side by side on wide screens and stack otherwise. editName saves a new name
 * and calls show again; refresh drops in-memory caches and deletes cached catalog files on the
 * worker.
 */
package com.dorbeto.tv;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ReferenceProfile {
    final MainActivity activity;
    final ReferenceStyle style;

    ReferenceProfile(MainActivity activity) { this.activity = activity; style = new ReferenceStyle(activity); }

    /**
     * White bold label used for titles and values throughout the screen.
     */
    TextView bold(String text, int sp) { TextView view = style.label(text, sp, Color.WHITE); view.setTypeface(null, android.graphics.Typeface.BOLD); return view; }
    /**
     * Padded, rounded panel shared by the subscription and account cards.
     */
    LinearLayout panel() {
        LinearLayout value = activity.column();
        value.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(14));
        value.setBackground(style.box(ReferenceStyle.PANEL, 0, 12));
        return value;
    }
    /**
     * Adds a muted caption over a bold value as one equal-weight column, so three cells split a
     * row into thirds.
     */
    void cell(LinearLayout row, String label, String value) {
        LinearLayout column = activity.column();
        column.addView(style.label(label, 12, ReferenceStyle.MUTED));
        column.addView(bold(value, 16));
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
    }

    void show() {
        activity.screen("profile");
        style.top("profile", null);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout page = activity.column();
        scroll.addView(page);
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(bold("Your account", 28));
        page.addView(style.label("Your profile and subscription, in one place.", 14, ReferenceStyle.MUTED));
        activity.gap(page, 14);

        LinearLayout identity = activity.row();
        identity.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        identity.setBackground(style.box(ReferenceStyle.PANEL, 0, 12));
        LinearLayout names = activity.column();
        names.addView(bold(activity.prefs.getString("profileName", "Guest Profile"), 25));
        names.addView(style.label("Your profile", 14, ReferenceStyle.MUTED));
        identity.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        Button editName = style.action("Edit name", this::editName);
        identity.addView(editName, new LinearLayout.LayoutParams(activity.dp(94), activity.dp(46)));
        Button switchAccount = style.action("Switch account", () -> activity.login());
        LinearLayout.LayoutParams switchAccountParams = new LinearLayout.LayoutParams(activity.dp(118), activity.dp(46));
        switchAccountParams.setMargins(activity.dp(12), 0, 0, 0);
        identity.addView(switchAccount, switchAccountParams);
        page.addView(identity, new LinearLayout.LayoutParams(-1, activity.dp(80)));
        activity.gap(page, 12);

        // Wide screens put the two cards side by side; otherwise they stack, and the margins below
        // switch from a 12dp right gap to a 10dp bottom gap.
        LinearLayout statusRow = activity.wide() ? activity.row() : activity.column();
        LinearLayout subscription = panel();
        subscription.setBackground(style.box(0xFF32151F, ReferenceStyle.AMBER, 12));
        subscription.addView(bold("Subscription", 21));
        subscription.addView(style.label("●   " + activity.account.optString("status", "Active"), 13, 0xFF39D68A));
        // exp_date is read as Unix seconds; the time left is clamped at zero and floored to whole
        // days, so 216000 seconds (2.5 days) gives 2, and a past or missing date gives 0, shown as
        // "< 1".
        long expires = activity.account.optLong("exp_date"); long remaining = Math.max(0, expires - System.currentTimeMillis() / 1000); long days = remaining / 86400;
        subscription.addView(bold(days == 0 ? "< 1" : String.valueOf(days), 42));
        // The singular form is used only when days is exactly 1.
        subscription.addView(style.label("day" + (days == 1 ? "" : "s") + " remaining", 14, Color.WHITE));
        LinearLayout.LayoutParams subscriptionParams = activity.wide() ? new LinearLayout.LayoutParams(activity.dp(270), activity.dp(156)) : new LinearLayout.LayoutParams(-1, activity.dp(156));
        subscriptionParams.setMargins(0, 0, activity.dp(activity.wide() ? 12 : 0), activity.dp(activity.wide() ? 0 : 10));
        statusRow.addView(subscription, subscriptionParams);
        LinearLayout account = panel();
        LinearLayout accountRow = activity.row();
        LinearLayout profileRow = activity.row();
        String expiresOn = "Not supplied";
        String joined = "Not supplied";
        // Dates are formatted only when positive, with seconds multiplied by 1000 for Date; any
        // failure leaves the "Not supplied" text.
        try {
            if (activity.account.optLong("exp_date") > 0) expiresOn = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(activity.account.optLong("exp_date") * 1000));
            if (activity.account.optLong("created_at") > 0) joined = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(activity.account.optLong("created_at") * 1000));
        } catch (Exception ignored) {}
        cell(accountRow, "Expires on", expiresOn);
        // Trial only when is_trial reads as the string "1"; optString turns a numeric 1 into "1"
        // as well.
        cell(accountRow, "Plan", activity.account.optString("is_trial").equals("1") ? "Trial" : "Subscription");
        // Missing counts fall back to 0 active and a dash for the maximum.
        cell(accountRow, "Connections", activity.account.optString("active_cons", "0") + " active of " + activity.account.optString("max_connections", "—"));
        // The server is labelled by matching the saved address, so any address without the second
        // host shows as Server 1.
        account.addView(accountRow); activity.gap(account, 18); cell(profileRow, "Username", activity.user); cell(profileRow, "Server", activity.server.contains("server-two.example") ? "Server 2" : "Server 1"); cell(profileRow, "Member since", joined); account.addView(profileRow);
        statusRow.addView(account, activity.wide() ? new LinearLayout.LayoutParams(0, activity.dp(156), 1) : new LinearLayout.LayoutParams(-1, -2));
        page.addView(statusRow);
        activity.gap(page, 14);
        page.addView(bold("Content & app", 21)); activity.gap(page, 8);
        LinearLayout tools = activity.wide() ? activity.row() : activity.column();
        tool(tools, "Refresh Live TV", "Update channels & guide", () -> refresh(true));
        tool(tools, "Refresh movies & series", "Update your library", () -> refresh(false));
        tool(tools, "Check for updates", "Look for a newer DorbeTo", () -> activity.updates.check(true));
        // The version dialog adds the device mode label to the same version name shown in the
        // footer.
        tool(tools, "App version", "DorbeTo " + activity.appVersionName(), () -> activity.alert("App version", "DorbeTo " + activity.appVersionName() + "\nAndroid TV and mobile\nDisplay mode: " + activity.deviceModeLabel()));
        page.addView(tools);
        activity.gap(page, 12);
        LinearLayout bottom = activity.row();
        bottom.addView(style.label("DorbeTo · " + activity.appVersionName(), 11, ReferenceStyle.MUTED), new LinearLayout.LayoutParams(0, -2, 1));
        Button settings = style.action("Playback settings", () -> activity.settings());
        bottom.addView(settings, new LinearLayout.LayoutParams(activity.dp(140), activity.dp(44)));
        Button signout = style.action("Sign out", () -> activity.signOut());
        bottom.addView(signout, new LinearLayout.LayoutParams(activity.dp(90), activity.dp(44)));
        page.addView(bottom);
        // The status label goes into the root below the scroll view rather than inside the
        // scrolling page.
        activity.status = style.label("", 12, ReferenceStyle.MUTED); activity.root.addView(activity.status);
    }

    /**
     * Title and subtitle share one two-line, left-aligned button; on wide screens the buttons
     * split the row by equal weight, otherwise each fills the width with 8dp below it.
     */
    void tool(LinearLayout parent, String title, String subtitle, Runnable action) {
        Button button = style.action(title + "\n" + subtitle, action);
        button.setMaxLines(2); button.setTextSize(14f); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LinearLayout.LayoutParams toolParams = activity.wide() ? new LinearLayout.LayoutParams(0, activity.dp(68), 1) : new LinearLayout.LayoutParams(-1, activity.dp(68));
        toolParams.setMargins(0, 0, activity.dp(10), activity.dp(activity.wide() ? 0 : 8));
        parent.addView(button, toolParams);
    }

    void editName() {
        EditText input = activity.input("Profile name", false);
        input.setText(activity.prefs.getString("profileName", "Guest Profile"));
        // Save ignores a blank or whitespace-only name and keeps the old one, but calls show in
        // both cases.
        new AlertDialog.Builder(activity).setTitle("Edit name").setView(input).setPositiveButton("Save", (dialog, which) -> {
            String value = input.getText().toString().trim();
            if (!value.isEmpty()) activity.prefs.edit().putString("profileName", value).apply();
            show();
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * In-memory content is cleared at once on the calling thread; the worker then deletes only
     * plain files directly inside the catalogs cache folder, leaving subfolders, and does nothing
     * when listFiles returns null for a missing folder.
     */
    void refresh(boolean tv) {
        activity.memory.clear(); if (tv) activity.guideCache.clear(); else activity.previews.clear();
        activity.worker.execute(() -> { File[] files = new File(activity.getCacheDir(), "catalogs").listFiles(); if (files != null) for (File file : files) if (file.isFile()) file.delete(); });
        activity.alert("Refresh content", "Content will reload when you open the section.");
    }
}
