/*
 * Builds a scrollable settings dialog in code and wires each control so that a tap persists the
 * new value through LudoAudioPrefs, passes it on to the game view or voice object where one is
 * given, and restyles the control. Board quality, reduced motion, the sound and voice toggles and
 * four volume sliders all follow this pattern, and most of them then run the optional onChanged
 * callback. The bind helpers are the one place that turns a state into a label and colours.
 * Changes that affect game sound, and closing the dialog, go through syncAudio, which combines
 * master and SFX volume into one percentage for the game view.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public final class LudoSettingsSheet {
    private LudoSettingsSheet() {}

    /**
     * Only activity is required: every use of gameView, voice and onChanged is null-checked. The
     * method builds all views first and then creates and shows the dialog, so it must run on the
     * main thread like any Android view code.
     */
    public static void show(Activity activity, LudoGameWebView gameView,
                            LudoVoice voice, Runnable onChanged) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(LudoUi.dp(activity, 20), LudoUi.dp(activity, 8),
                LudoUi.dp(activity, 20), LudoUi.dp(activity, 8));

        box.addView(section(activity, "3D BOARD"));
        LinearLayout quality = new LinearLayout(activity);
        quality.setOrientation(LinearLayout.HORIZONTAL);
        // The array is captured by the click handlers before its slots are filled. This works
        // because clicks can only arrive after the loop has stored all three buttons, and it lets
        // each handler restyle the whole row.
        TextView[] qualityButtons = new TextView[3];
        String[] qualityLabels = {"LOW", "MEDIUM", "HIGH"};
        for (int q = 0; q < 3; q++) {
            final int value = q;
            TextView button = LudoUi.button(activity, qualityLabels[q], false);
            // A width of 0 with weight 1 splits the row into equal thirds, whatever the label
            // lengths.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LudoUi.dp(activity, 42), 1);
            if (q > 0) params.leftMargin = LudoUi.dp(activity, 5);
            quality.addView(button, params);
            // The preference is saved before the game view is told, so a later read matches what
            // is shown. For example, tapping HIGH stores 2 and sends "high".
            button.setOnClickListener(v -> {
                LudoAudioPrefs.setBoardQuality(activity, value);
                if (gameView != null) gameView.setQuality(qualityName(value));
                bindQuality(activity, qualityButtons, value);
                if (onChanged != null) onChanged.run();
            });
            qualityButtons[q] = button;
        }
        box.addView(quality);
        // bindQuality highlights by exact index match, so a stored value outside 0..2 leaves no
        // button highlighted.
        bindQuality(activity, qualityButtons, LudoAudioPrefs.boardQuality(activity));

        TextView customise = LudoUi.button(activity, "CUSTOMISE PAWN · BOARD", false);
        customise.setGravity(Gravity.CENTER);
        // -1 is MATCH_PARENT, so this button spans the full row.
        LinearLayout.LayoutParams customParams = new LinearLayout.LayoutParams(
                -1, LudoUi.dp(activity, 44));
        customParams.topMargin = LudoUi.dp(activity, 8);
        box.addView(customise, customParams);
        customise.setOnClickListener(v ->
                LudoCosmeticsSheet.show(activity, gameView, onChanged));

        TextView reduced = toggle(activity, "REDUCED MOTION",
                LudoAudioPrefs.reducedMotion(activity));
        box.addView(motionTitle(activity));
        box.addView(reduced);
        reduced.setOnClickListener(v -> {
            // The new state is derived from the stored preference rather than a local flag, so
            // each tap always inverts what is persisted.
            boolean enabled = !LudoAudioPrefs.reducedMotion(activity);
            LudoAudioPrefs.setReducedMotion(activity, enabled);
            bindToggle(activity, reduced, "REDUCED MOTION", enabled);
            if (gameView != null) gameView.setReducedMotion(enabled);
            if (onChanged != null) onChanged.run();
        });

        box.addView(section(activity, "GAME & HAPTICS"));
        LinearLayout toggles = new LinearLayout(activity);
        toggles.setOrientation(LinearLayout.HORIZONTAL);
        // The buttons are created blank; bindToggle supplies the "LABEL  ON/OFF" text right after.
        TextView sfx = LudoUi.button(activity, "", false);
        TextView music = LudoUi.button(activity, "", false);
        TextView haptics = LudoUi.button(activity, "", false);
        toggles.addView(sfx, weighted(activity, 0));
        toggles.addView(music, weighted(activity, 1));
        toggles.addView(haptics, weighted(activity, 2));
        box.addView(toggles);
        bindToggle(activity, sfx, "SFX", LudoAudioPrefs.sfxEnabled(activity));
        bindToggle(activity, music, "MUSIC", LudoAudioPrefs.musicEnabled(activity));
        bindToggle(activity, haptics, "HAPTICS", LudoAudioPrefs.hapticsEnabled(activity));
        sfx.setOnClickListener(v -> {
            LudoAudioPrefs.setSfxEnabled(activity, !LudoAudioPrefs.sfxEnabled(activity));
            bindToggle(activity, sfx, "SFX", LudoAudioPrefs.sfxEnabled(activity));
            // The SFX toggle resyncs the game view because syncAudio forwards the SFX enabled
            // flag. The music toggle has no such call, since syncAudio carries only SFX state.
            syncAudio(activity, gameView);
            if (onChanged != null) onChanged.run();
        });
        music.setOnClickListener(v -> {
            LudoAudioPrefs.setMusicEnabled(activity, !LudoAudioPrefs.musicEnabled(activity));
            bindToggle(activity, music, "MUSIC", LudoAudioPrefs.musicEnabled(activity));
            if (onChanged != null) onChanged.run();
        });
        haptics.setOnClickListener(v -> {
            LudoAudioPrefs.setHapticsEnabled(activity, !LudoAudioPrefs.hapticsEnabled(activity));
            bindToggle(activity, haptics, "HAPTICS", LudoAudioPrefs.hapticsEnabled(activity));
            if (onChanged != null) onChanged.run();
        });

        box.addView(section(activity, "VOICE"));
        LinearLayout voiceRow = new LinearLayout(activity);
        voiceRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView mic = LudoUi.button(activity, "", false);
        TextView speaker = LudoUi.button(activity, "", false);
        voiceRow.addView(mic, weighted(activity, 0));
        voiceRow.addView(speaker, weighted(activity, 1));
        box.addView(voiceRow);
        bindVoice(activity, mic, speaker, voice);
        mic.setOnClickListener(v -> {
            boolean enabled;
            // With a live voice object, mic state is read and set there; without one, only the
            // stored preference is flipped.
            if (voice != null) {
                enabled = !voice.micOn();
                voice.setMic(enabled);
            } else {
                enabled = !LudoAudioPrefs.micOn(activity);
                LudoAudioPrefs.setMicOn(activity, enabled);
            }
            // A confirmation sound plays through the shared LudoSfx instance, so it also follows
            // the SFX switch and volumes.
            if (enabled) LudoSfx.playMicOn(activity);
            else LudoSfx.playMicOff(activity);
            bindVoice(activity, mic, speaker, voice);
        });
        speaker.setOnClickListener(v -> {
            if (voice != null) voice.setSpeaker(!voice.speakerOn());
            else LudoAudioPrefs.setSpeakerOn(activity, !LudoAudioPrefs.speakerOn(activity));
            bindVoice(activity, mic, speaker, voice);
        });

        box.addView(section(activity, "VOLUME"));
        // true marks this as the master slider, which gives it the lighter progress tint.
        addSlider(activity, box, "MASTER VOLUME", LudoAudioPrefs.masterVolume(activity),
                true, value -> {
                    LudoAudioPrefs.setMasterVolume(activity, value);
                    syncAudio(activity, gameView);
                    if (onChanged != null) onChanged.run();
                });
        addSlider(activity, box, "SFX VOLUME", LudoAudioPrefs.gameVolume(activity), false, value -> {
            LudoAudioPrefs.setGameVolume(activity, value);
            syncAudio(activity, gameView);
            if (onChanged != null) onChanged.run();
        });
        addSlider(activity, box, "MUSIC VOLUME", LudoAudioPrefs.musicVolume(activity), false,
                value -> {
                    LudoAudioPrefs.setMusicVolume(activity, value);
                    if (onChanged != null) onChanged.run();
                });
        // The initial value comes from the live voice object when present. This slider writes both
        // the preference and the voice object but does not run onChanged.
        addSlider(activity, box, "VOICE VOLUME", voice != null ? voice.voiceVolume()
                : LudoAudioPrefs.voiceVolume(activity), false, value -> {
            LudoAudioPrefs.setVoiceVolume(activity, value);
            if (voice != null) voice.setVoiceVolume(value);
        });

        TextView note = LudoUi.text(activity,
                "Settings stay on this device. 3D HIGH uses more battery.",
                9, LudoUi.MUTED, false);
        note.setPadding(0, LudoUi.dp(activity, 12), 0, LudoUi.dp(activity, 2));
        box.addView(note);

        // Wrapping the column in a ScrollView lets the long list scroll on short screens inside
        // the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.addView(box);
        // The DONE button has a null listener, so it only dismisses the dialog, which fires the
        // dismiss listener below.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("⚙  ROYAL SETTINGS")
                .setView(scroll)
                .setPositiveButton("DONE", null)
                .create();
        // Every way of closing the dialog resyncs game audio and notifies the caller once more,
        // whether or not anything changed.
        dialog.setOnDismissListener(d -> {
            syncAudio(activity, gameView);
            if (onChanged != null) onChanged.run();
        });
        // Styling is deferred to the show listener because the dialog window, title and buttons
        // are looked up there and exist only once the dialog is showing.
        dialog.setOnShowListener(d -> styleDialog(activity, dialog));
        dialog.show();
    }

    /**
     * Any missing part (null window, unknown title id, absent button) is skipped rather than
     * failing.
     */
    private static void styleDialog(Activity activity, AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(
                    LudoUi.card(activity, 0xFA1A0838, 20, LudoUi.GOLD));
            // The width is 92% of the screen, truncated by the int cast: 1080 px gives 993. The
            // height of -2 is WRAP_CONTENT.
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            window.setLayout(width, -2);
            window.setGravity(Gravity.CENTER);
        }
        // getIdentifier returns 0 when no such id exists, and that case is checked before any
        // lookup.
        int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = titleId == 0 ? null : dialog.findViewById(titleId);
        if (title != null) {
            title.setTextColor(LudoUi.GOLD_LIGHT);
            title.setLetterSpacing(0.06f);
        }
        // These are the positive, negative and neutral button ids. Only the positive one is set
        // here, so the other two are expected to come back null and be skipped.
        int[] ids = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        for (int id : ids) {
            TextView button = dialog.findViewById(id);
            if (button != null) {
                button.setTextColor(LudoUi.GOLD_LIGHT);
                button.setBackground(LudoUi.card(
                        activity, 0xCC160A2E, 14, LudoUi.GOLD));
            }
        }
    }

    /**
     * Out-of-range values fall to the nearest end: anything ≤ 0 gives "low" and anything ≥ 2 gives
     * "high".
     */
    private static String qualityName(int value) {
        if (value <= 0) return "low";
        if (value == 1) return "medium";
        return "high";
    }

    /**
     * The game view receives one effective volume: master 80 and SFX 50 give round(80 × 50 / 100)
     * = 40. The result is clamped to 0..100 in case the stored values are out of range.
     */
    private static void syncAudio(Activity activity, LudoGameWebView gameView) {
        if (gameView == null) return;
        int master = LudoAudioPrefs.masterVolume(activity);
        int sfx = LudoAudioPrefs.gameVolume(activity);
        gameView.setAudio(LudoAudioPrefs.sfxEnabled(activity),
                Math.max(0, Math.min(100, Math.round(master * sfx / 100f))));
    }

    private static TextView section(Activity activity, String text) {
        TextView view = LudoUi.text(activity, text, 10, LudoUi.GOLD, true);
        view.setLetterSpacing(0.12f);
        view.setPadding(0, LudoUi.dp(activity, 14), 0, LudoUi.dp(activity, 6));
        return view;
    }

    private static TextView motionTitle(Activity activity) {
        TextView view = LudoUi.text(activity, "MOTION", 9, LudoUi.MUTED, true);
        view.setPadding(0, LudoUi.dp(activity, 10), 0, LudoUi.dp(activity, 4));
        return view;
    }

    /**
     * Each button gets an equal share of the row, and every button after the first gets a 4 dp gap
     * on its left.
     */
    private static LinearLayout.LayoutParams weighted(Activity activity, int index) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LudoUi.dp(activity, 42), 1);
        if (index > 0) params.leftMargin = LudoUi.dp(activity, 4);
        return params;
    }

    private static TextView toggle(Activity activity, String label, boolean on) {
        TextView button = LudoUi.button(activity, "", false);
        bindToggle(activity, button, label, on);
        return button;
    }

    /**
     * For example, "SFX" with on = true shows "SFX  ON" in dark text on gold. Off shows light text
     * on the panel colour.
     */
    private static void bindToggle(Activity activity, TextView button, String label,
                                   boolean on) {
        button.setText(label + (on ? "  ON" : "  OFF"));
        button.setTextColor(on ? LudoUi.BG : LudoUi.GOLD_LIGHT);
        button.setGravity(Gravity.CENTER);
        button.setBackground(on
                ? LudoUi.card(activity, LudoUi.GOLD, 12, LudoUi.GOLD_LIGHT)
                : LudoUi.card(activity, LudoUi.PANEL, 12, LudoUi.BORDER));
    }

    /**
     * Only colours change here; the labels set at creation stay as they are.
     */
    private static void bindQuality(Activity activity, TextView[] buttons, int selected) {
        for (int i = 0; i < buttons.length; i++) {
            boolean on = i == selected;
            buttons[i].setTextColor(on ? LudoUi.BG : LudoUi.GOLD_LIGHT);
            buttons[i].setBackground(on
                    ? LudoUi.card(activity, LudoUi.GOLD, 14, LudoUi.GOLD_LIGHT)
                    : LudoUi.card(activity, LudoUi.PANEL, 14, LudoUi.BORDER));
        }
    }

    /**
     * State is read from the same source the click handlers write to, so the buttons match
     * whichever of voice or preferences is in use.
     */
    private static void bindVoice(Activity activity, TextView mic, TextView speaker,
                                  LudoVoice voice) {
        boolean micOn = voice != null ? voice.micOn() : LudoAudioPrefs.micOn(activity);
        boolean speakerOn = voice != null ? voice.speakerOn() : LudoAudioPrefs.speakerOn(activity);
        bindToggle(activity, mic, "MIC", micOn);
        bindToggle(activity, speaker, "SPEAKER", speakerOn);
    }

    /**
     * A private single-method interface, so that show can pass lambdas to addSlider.
     */
    private interface SliderChange { void onChanged(int value); }

    private static void addSlider(Activity activity, LinearLayout parent, String label,
                                  int initial, boolean master, SliderChange change) {
        TextView name = LudoUi.text(activity, "", 9, LudoUi.GOLD_LIGHT, true);
        name.setPadding(0, LudoUi.dp(activity, 10), 0, 0);
        parent.addView(name);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(100);
        // The initial value is clamped to the bar's 0..100 range: a stored 130 shows as 100. The
        // label below reads the clamped progress.
        bar.setProgress(Math.max(0, Math.min(100, initial)));
        bar.setProgressTintList(ColorStateList.valueOf(master ? LudoUi.GOLD_LIGHT : LudoUi.GOLD));
        bar.setThumbTintList(ColorStateList.valueOf(LudoUi.GOLD_LIGHT));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(LudoUi.BORDER));
        updateSliderLabel(name, label, bar.getProgress());
        // The listener is attached after setProgress, so the initial value is not written back
        // through change.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is ignored, so any progress change updates the label and is passed to
            // change.
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                updateSliderLabel(name, label, value);
                change.onChanged(value);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        parent.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * For example, "MASTER VOLUME  75%".
     */
    private static void updateSliderLabel(TextView view, String label, int value) {
        view.setText(label + "  " + value + "%");
    }
}
