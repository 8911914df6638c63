/*
 * Builds a playback overlay on top of a video stage: a loading spinner, a top bar with back and
 * title, and a bottom bar with a timeline, control buttons, a time label and a status line. A
 * main-looper handler runs two jobs. One is a self-rescheduling tick every 700 ms that refreshes
 * the play and volume icons and the timeline. The other is a delayed hide that makes the chrome
 * invisible after 4 s of no interaction while playing, and show() re-arms it. Tapping the video
 * toggles the chrome. close() sets a flag that every callback checks and cancels all pending
 * posts.
 */
package com.dorbeto.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The constructor reads app.video without a null check when it installs the touch listener, so
 * app.video must already be set when this is built.
 */
final class CinemaControls {
    final MainActivity app;
    final FrameLayout chrome;
    final ProgressBar spinner;
    final SeekBar timeline;
    final TextView time;
    final ImageButton play;
    final ImageButton volume;
    final AudioManager audio;
    /**
     * Posting to the main looper keeps tick and hide on the UI thread, where the views they touch
     * may be changed.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable hide;
    final Runnable tick;
    AlertDialog volumePanel;
    /**
     * Set while the user drags the timeline; it stops tick from overwriting the thumb and stops
     * hide from closing the bar mid-drag.
     */
    boolean dragging = false;
    /**
     * True while the volume dialog is open, which holds the chrome visible until the dialog is
     * dismissed.
     */
    boolean modal = false;
    /**
     * Once true, tick, hide, show and loading do nothing, so callbacks already in flight after
     * close() cannot touch the views.
     */
    boolean closed = false;

    CinemaControls(MainActivity owner, FrameLayout stage, String title, boolean live) {
        app = owner;
        spinner = new ProgressBar(app);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        // The spinner is added before the chrome, so the chrome's views draw above it in the
        // FrameLayout.
        stage.addView(spinner, new FrameLayout.LayoutParams(app.dp(32), app.dp(32), Gravity.CENTER));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        chrome = new FrameLayout(app);
        stage.addView(chrome, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = app.row();
        top.setPadding(app.dp(12), app.dp(8), app.dp(12), app.dp(8));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xdd000000, 0x00000000}));
        top.addView(icon("Back", "back", () -> app.browse(app.kind)));
        TextView heading = app.text(title, 16, Color.WHITE);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        chrome.addView(top, new FrameLayout.LayoutParams(-1, app.dp(72), Gravity.TOP));

        LinearLayout bottom = app.column();
        bottom.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(8));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xee000000, 0x00000000}));
        timeline = new SeekBar(app);
        // The bar works in per-mille of the duration: for a 120000 ms video, progress 250 maps to
        // 30000 ms.
        timeline.setMax(1000);
        timeline.setProgressTintList(ColorStateList.valueOf(0xffffb627));
        timeline.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        bottom.addView(timeline, new LinearLayout.LayoutParams(-1, app.dp(40)));
        // Live streams have no timeline, and tick skips position updates for them, so the label
        // keeps reading LIVE.
        timeline.setVisibility(live ? View.GONE : View.VISIBLE);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // The long cast avoids int overflow: duration times 1000 passes the int range once
                // a video runs past about 2147483 ms, or roughly 35.8 minutes.
                if (user && app.video != null && app.video.getDuration() > 0)
                    time.setText(stamp((int) ((long) app.video.getDuration() * value / 1000))
                            + " / " + stamp(app.video.getDuration()));
            }
            public void onStartTrackingTouch(SeekBar bar) { dragging = true; show(); }
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // Seeking happens only on release, so a drag issues one seek instead of one per
                // progress step.
                if (app.video != null && app.video.getDuration() > 0)
                    app.video.seekTo((int) ((long) app.video.getDuration() * bar.getProgress() / 1000));
                show();
            }
        });
        LinearLayout actions = app.row();
        play = icon("Play / pause", "pause", this::togglePlayback);
        actions.addView(play);
        if (!live) {
            actions.addView(icon("−10s", "rewind", () -> app.seek(-10000)));
            actions.addView(icon("+10s", "forward", () -> app.seek(10000)));
        } else if (app.playbackQueueIndex >= 0) {
            actions.addView(icon("Previous", "previous", () -> app.queueStep(-1)));
            actions.addView(icon("Next", "next", () -> app.queueStep(1)));
        }
        time = app.text(live ? "LIVE" : "0:00 / 0:00", 12, Color.WHITE);
        time.setSingleLine(true);
        actions.addView(time, new LinearLayout.LayoutParams(0, -2, 1));
        volume = icon("Volume", "volume", this::volumeDialog);
        actions.addView(volume);
        actions.addView(icon("More options", "more", app::playbackMenu));
        bottom.addView(actions);
        // app.status is created here and placed under the buttons, hidden until other code fills
        // it.
        app.status = app.text("", 12, 0xffbecadc);
        app.status.setVisibility(View.GONE);
        bottom.addView(app.status);
        chrome.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // The chrome hides only during playback, so a paused or stopped video keeps its controls
        // up.
        hide = () -> {
            if (!closed && !dragging && !modal && app.video != null && app.video.isPlaying())
                chrome.setVisibility(View.INVISIBLE);
        };
        tick = new Runnable() {
            public void run() {
                if (closed) return;
                if (app.video != null) {
                    boolean playing = app.video.isPlaying();
                    // Icons are rebuilt on every tick, so play and mute states changed elsewhere
                    // show up within 700 ms.
                    play.setImageDrawable(new Glyph(playing ? "pause" : "play"));
                    volume.setImageDrawable(new Glyph(muted() ? "mute" : "volume"));
                    if (!live) {
                        int duration = app.video.getDuration();
                        int position = app.video.getCurrentPosition();
                        if (!dragging) {
                            if (duration > 0)
                                timeline.setProgress((int) ((long) position * 1000 / duration));
                            time.setText(stamp(position) + " / " + stamp(duration));
                        }
                    }
                }
                // The job reposts itself until close() clears the handler or closed is seen at the
                // top.
                handler.postDelayed(this, 700);
            }
        };
        handler.post(tick);
        // Acting only on ACTION_UP turns a whole tap into one toggle, and returning true consumes
        // every touch event on the video.
        app.video.setOnTouchListener((source, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                if (chrome.getVisibility() == View.VISIBLE && !dragging)
                    chrome.setVisibility(View.INVISIBLE);
                else show();
            }
            return true;
        });
        show();
    }

    /**
     * Builds a 48 dp icon button whose click first calls show(), restarting the hide timer, and
     * then runs the action.
     */
    ImageButton icon(String label, String kind, Runnable action) {
        ImageButton button = new ImageButton(app);
        button.setContentDescription(label);
        button.setImageDrawable(new Glyph(kind));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so focus wins over pressed, and the
        // empty state array is the fallback.
        background.addState(new int[]{android.R.attr.state_focused}, app.shape(0x88404048, -1));
        background.addState(new int[]{android.R.attr.state_pressed}, app.shape(0x88404048, 0));
        background.addState(new int[0], app.shape(0, 0));
        button.setBackground(background);
        button.setLayoutParams(new LinearLayout.LayoutParams(app.dp(48), app.dp(48)));
        button.setOnClickListener(view -> { show(); action.run(); });
        return button;
    }

    void togglePlayback() {
        if (app.video == null) return;
        // Progress is saved before pausing, so the stored position matches where playback stopped.
        if (app.video.isPlaying()) { app.saveProgress(); app.video.pause(); }
        else app.video.start();
        show();
    }

    /**
     * Counts as muted if either the saved flag is set or the music stream is at zero, so either
     * route shows the mute icon.
     */
    boolean muted() {
        return app.prefs.getBoolean("playerMuted", false) || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * Opens a volume dialog whose slider drives the system music stream and whose button toggles
     * the saved mute flag and the app.media gain.
     */
    void volumeDialog() {
        modal = true;
        LinearLayout box = app.column();
        box.setPadding(app.dp(24), app.dp(12), app.dp(24), app.dp(12));
        TextView value = app.text("Media volume", 16, Color.WHITE);
        box.addView(value);
        SeekBar bar = new SeekBar(app);
        int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        bar.setMax(maximum);
        bar.setProgress(muted() ? 0 : audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        box.addView(bar, new LinearLayout.LayoutParams(-1, app.dp(48)));
        // The empty action is replaced by the click listener set further down, which needs the
        // slider to exist first.
        Button mute = app.button(muted() ? "Unmute" : "Mute", () -> {});
        box.addView(mute);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar source, int level, boolean user) {
                // Math.max guards against division by zero; with a maximum of 15, level 6 reads
                // 40%.
                value.setText("Media volume • " + Math.round(level * 100f / Math.max(1, maximum)) + "%");
                if (user) {
                    // Any user move of the slider clears the mute flag and restores app.media to
                    // full gain, so the new level is heard.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
                    app.prefs.edit().putBoolean("playerMuted", false).apply();
                    if (app.media != null) app.media.setVolume(1, 1);
                    mute.setText(level == 0 ? "Unmute" : "Mute");
                }
            }
            public void onStartTrackingTouch(SeekBar source) {}
            public void onStopTrackingTouch(SeekBar source) {}
        });
        mute.setOnClickListener(view -> {
            // The toggle starts from the combined muted() state, so a stream at zero counts as
            // muted and a click unmutes it.
            boolean next = !muted();
            app.prefs.edit().putBoolean("playerMuted", next).apply();
            if (!next && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, maximum / 2), 0);
            if (app.media != null) app.media.setVolume(next ? 0 : 1, next ? 0 : 1);
            // This call reports user as false, so the slider listener only updates the percentage
            // label.
            bar.setProgress(next ? 0 : audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            mute.setText(next ? "Unmute" : "Mute");
        });
        volumePanel = new AlertDialog.Builder(app).setTitle("Volume").setView(box)
                .setPositiveButton("Done", (dialog, which) -> {})
                .setOnKeyListener((dialog, code, event) -> {
                    if (code == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                        app.prefs.edit().putBoolean("playerMuted", false).apply();
                        if (app.media != null) app.media.setVolume(1, 1);
                        mute.setText("Mute");
                    }
                    // Returning false leaves the volume key unconsumed, so it still goes through
                    // normal key handling after the flag is cleared.
                    return false;
                })
                .setOnDismissListener(dialog -> { modal = false; show(); }).show();
    }

    void loading(boolean visible) { if (!closed) spinner.setVisibility(visible ? View.VISIBLE : View.GONE); }

    void show() {
        if (closed) return;
        chrome.setVisibility(View.VISIBLE);
        // Removing first keeps at most one pending hide, so every call restarts the full 4 s
        // countdown.
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 4000);
    }

    void close() {
        closed = true;
        spinner.setVisibility(View.GONE);
        // A null token removes every pending callback and message, including both tick and hide.
        handler.removeCallbacksAndMessages(null);
        if (volumePanel != null) volumePanel.dismiss();
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on, and clamps negative values to
     * zero. For example, 65000 gives 1:05 and 3725000 gives 1:02:05. Locale.ROOT keeps ASCII
     * digits.
     */
    String stamp(int milliseconds) {
        int seconds = Math.max(0, milliseconds) / 1000;
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    // Control icons drawn in white on a 24-unit grid.
    final class Glyph extends Drawable {
        final String kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(String control) { kind = control; }
        @Override public int getIntrinsicWidth() { return app.dp(24); }
        @Override public int getIntrinsicHeight() { return app.dp(24); }
        /**
         * Translating and scaling map the 24-unit grid onto the bounds, and save and restore undo
         * that so the canvas is returned unchanged.
         */
        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(Color.WHITE);
            // Stroke is the default style for outline glyphs; each filled glyph switches style
            // before drawing.
            paint.setStrokeWidth(1.8f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            if (kind.equals("play")) {
                path.moveTo(8, 5); path.lineTo(20, 12); path.lineTo(8, 19); path.close();
                paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint);
            } else if (kind.equals("pause")) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(6, 5, 10, 19, paint); canvas.drawRect(14, 5, 18, 19, paint);
            } else if (kind.equals("back")) {
                path.moveTo(15, 5); path.lineTo(8, 12); path.lineTo(15, 19); canvas.drawPath(path, paint);
            } else if (kind.equals("more")) {
                paint.setStyle(Paint.Style.FILL);
                for (int y : new int[]{5, 12, 19}) canvas.drawCircle(12, y, 1.6f, paint);
            } else if (kind.equals("volume") || kind.equals("mute")) {
                path.moveTo(3, 9); path.lineTo(7, 9); path.lineTo(12, 5); path.lineTo(12, 19);
                path.lineTo(7, 15); path.lineTo(3, 15); path.close(); canvas.drawPath(path, paint);
                if (kind.equals("mute")) { canvas.drawLine(17, 9, 22, 15, paint); canvas.drawLine(22, 9, 17, 15, paint); }
                else { canvas.drawArc(new RectF(10, 7, 19, 17), -65, 130, false, paint); canvas.drawArc(new RectF(7, 3, 23, 21), -55, 110, false, paint); }
            } else if (kind.equals("rewind") || kind.equals("forward")) {
                boolean back = kind.equals("rewind");
                // The arc covers 270 degrees, leaving a gap on the side where the arrowhead path
                // is drawn.
                canvas.drawArc(new RectF(3, 4, 21, 22), back ? -45 : 225, 270, false, paint);
                path.moveTo(back ? 3 : 21, 3); path.lineTo(back ? 3 : 21, 9); path.lineTo(back ? 9 : 15, 9);
                canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); paint.setTextSize(8);
                paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("10", 12, 16, paint);
            } else {
                // Every kind not matched above, including "previous", draws the previous glyph;
                // only "next" is mirrored.
                boolean back = !kind.equals("next");
                path.moveTo(back ? 18 : 6, 5); path.lineTo(back ? 8 : 16, 12); path.lineTo(back ? 18 : 6, 19);
                path.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint);
                canvas.drawRect(back ? 4 : 18, 5, back ? 6 : 20, 19, paint);
            }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent, because the glyph covers only part of its bounds and the rest must show
         * through.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
