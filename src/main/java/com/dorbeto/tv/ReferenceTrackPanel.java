/*
 * Shows a dialog docked to the right for choosing an audio or subtitle track of activity.media, or
 * a message when there is no player or no audio track. Tracks are filtered by type into parallel
 * index and label lists; text panels start with a -1 "Off" entry. Each row selects its track, or
 * for -1 deselects the active text track, then dismisses the dialog. While open, the dialog is
 * stored as activity.playerMenu and sets controls.modal; dismissal clears modal and shows the
 * controls again.
 */
package com.dorbeto.tv;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;

final class ReferenceTrackPanel {
    static void show(MainActivity activity, boolean textTracks) {
        String message;
        if (activity.media == null) message = "Wait for playback to start.";
        else {
            // indexes holds positions in the tracks array, not list positions, so a chosen row
            // passes straight to selectTrack. The text panel's selected value is the larger of the
            // subtitle and timed-text selections; if both are -1, "Off" gets the check mark.
            ReferenceStyle style = new ReferenceStyle(activity); CinemaVideoView.Track[] tracks = activity.media.getTrackInfo(); ArrayList<Integer> indexes = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>(); if (textTracks) { indexes.add(-1); labels.add("Off"); }
            // Subtitle panel lists track types 3 and 4, the audio panel lists type 2.
            for (int i = 0; i < tracks.length; i++) if (textTracks ? tracks[i].type == MEDIA_TRACK_TYPE_TIMEDTEXT || tracks[i].type == MEDIA_TRACK_TYPE_SUBTITLE : tracks[i].type == MEDIA_TRACK_TYPE_AUDIO) { indexes.add(i); labels.add(tracks[i].getLanguage()); }
            // Only the audio panel can get here with an empty list, because the text panel always
            // holds the "Off" entry.
            if (indexes.isEmpty()) { message = "No alternative audio tracks supplied."; }
            else { LinearLayout body = activity.column(); body.setPadding(activity.dp(16),activity.dp(14),activity.dp(16),activity.dp(24)); body.setBackground(style.box(0xF5081525, ReferenceStyle.EDGE,20)); LinearLayout head=activity.row(); head.addView(style.label(textTracks?"Subtitles":"Audio",21,Color.WHITE),new LinearLayout.LayoutParams(0,-2,1)); AlertDialog dialog = new AlertDialog.Builder(activity).create(); head.addView(style.action("×",dialog::dismiss),new LinearLayout.LayoutParams(activity.dp(42),activity.dp(42))); body.addView(head); int selected=textTracks?Math.max(activity.media.getSelectedTrack(MEDIA_TRACK_TYPE_SUBTITLE),activity.media.getSelectedTrack(MEDIA_TRACK_TYPE_TIMEDTEXT)):activity.media.getSelectedTrack(MEDIA_TRACK_TYPE_AUDIO);
                // media is checked again because playback may stop while the panel is open. "Off"
                // deselects whichever type 3 or 4 track is active. The dialog closes either way.
                for (int j=0;j<indexes.size();j++) { int index=indexes.get(j); Button choice=style.action((selected==index?"✓   ":"")+labels.get(j),()->{if(activity.media!=null){if(index>=0)activity.media.selectTrack(index);else{int text=Math.max(activity.media.getSelectedTrack(MEDIA_TRACK_TYPE_SUBTITLE),activity.media.getSelectedTrack(MEDIA_TRACK_TYPE_TIMEDTEXT));if(text>=0)activity.media.deselectTrack(text);}}dialog.dismiss();}); choice.setGravity(Gravity.CENTER_VERTICAL|Gravity.START); choice.setBackground(style.states(selected==index?0xFF0D8095:ReferenceStyle.PANEL,selected==index,14)); body.addView(choice,new LinearLayout.LayoutParams(-1,activity.dp(48)));}
                // The dialog is created before the rows so the close and choice buttons can
                // capture it. The transparent window background lets the rounded body box show.
                // The window is 310 tall and 330 or 280 wide.
                dialog.setView(body); if(activity.controls!=null)activity.controls.modal=true; dialog.setOnDismissListener(d->{if(activity.controls!=null){activity.controls.modal=false;activity.controls.show();}}); activity.playerMenu=dialog; dialog.show(); Window window=dialog.getWindow(); if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent);window.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);window.setLayout(activity.dp(activity.wide()?330:280),activity.dp(310));} return; }
        }
        // Reached when there is no player, or when the audio panel found no audio track.
        activity.message(message);
    }
}
