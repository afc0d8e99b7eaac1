/*
 * Loads a fixed set of game sound effects into one SoundPool and plays each one through a short
 * method. The volume is a per-sound base level scaled by the stored SFX switch, master volume and
 * SFX volume, read at play time. A lazily created shared instance backs the static helpers, and
 * other code can also create its own instances. Step sounds are queued on a main-thread handler,
 * so a move plays up to six hops 170 ms apart. Once released, every play method does nothing.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

public final class LudoSfx {
    /**
     * Created on first use inside sharedInstance under the class lock.
     */
    private static LudoSfx shared;
    private final Context context;
    /**
     * Bound to the main looper, so queued step sounds run on the main thread whatever thread calls
     * steps.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final SoundPool pool;
    /**
     * These hold the sound ids returned by SoundPool.load. Loading is asynchronous, so a sound
     * played before its load completes may not be heard.
     */
    private final int dice;
    private final int step;
    private final int capture;
    private final int turn;
    private final int win;
    private final int button;
    private final int diceLand;
    private final int safe;
    private final int six;
    private final int home;
    private final int finish;
    private final int lose;
    private final int countdown;
    private final int matching;
    private final int join;
    private final int leave;
    private final int tournament;
    private final int micOn;
    private final int micOff;
    private final int chat;
    private final int emoji;
    private final int gift;
    /**
     * A counter that advances once per step sound; its value modulo 3 picks the pitch.
     */
    private int pitchFlip;
    private boolean released;

    public LudoSfx(Context context) {
        // Only the application context is kept, and level reads preferences through it on every
        // play.
        this.context = context.getApplicationContext();
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most six sounds play at once; beyond that, SoundPool uses stream priority to decide
        // which sounds are kept.
        pool = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attrs).build();
        dice = pool.load(context, R.raw.ludo_dice, 1);
        step = pool.load(context, R.raw.ludo_step, 1);
        capture = pool.load(context, R.raw.ludo_capture, 1);
        turn = pool.load(context, R.raw.ludo_turn, 1);
        win = pool.load(context, R.raw.ludo_win, 1);
        button = pool.load(context, R.raw.ludo_button, 1);
        diceLand = pool.load(context, R.raw.ludo_dice_land, 1);
        safe = pool.load(context, R.raw.ludo_safe, 1);
        six = pool.load(context, R.raw.ludo_six, 1);
        home = pool.load(context, R.raw.ludo_home, 1);
        finish = pool.load(context, R.raw.ludo_finish, 1);
        lose = pool.load(context, R.raw.ludo_lose, 1);
        countdown = pool.load(context, R.raw.ludo_countdown, 1);
        matching = pool.load(context, R.raw.ludo_matchmaking, 1);
        join = pool.load(context, R.raw.ludo_join, 1);
        leave = pool.load(context, R.raw.ludo_leave, 1);
        tournament = pool.load(context, R.raw.ludo_tournament, 1);
        micOn = pool.load(context, R.raw.ludo_mic_on, 1);
        micOff = pool.load(context, R.raw.ludo_mic_off, 1);
        chat = pool.load(context, R.raw.ludo_chat, 1);
        emoji = pool.load(context, R.raw.ludo_emoji, 1);
        gift = pool.load(context, R.raw.ludo_gift, 1);
    }

    public static void click(Context context) {
        LudoSfx s = sharedInstance(context);
        if (s != null) s.button();
    }

    public void dice() {
        // The arguments are left and right volume, priority 1, no looping, and normal playback
        // rate.
        if (!released) pool.play(dice, level(0.55f), level(0.55f), 1, 0, 1f);
    }

    public void turn() {
        if (!released) pool.play(turn, level(0.38f), level(0.38f), 1, 0, 1f);
    }

    public void capture() {
        if (!released) pool.play(capture, level(0.5f), level(0.5f), 1, 0, 1f);
    }

    public void win() {
        if (!released) pool.play(win, level(0.6f), level(0.6f), 1, 0, 1f);
    }

    /**
     * The button click uses priority 2, while every other sound uses 1, so it is favoured when all
     * six streams are busy.
     */
    public void button() {
        if (!released) pool.play(button, level(0.3f), level(0.3f), 2, 0, 1f);
    }

    public void diceLand() {
        if (!released) pool.play(diceLand, level(0.42f), level(0.42f), 1, 0, 1f);
    }

    public void safe() {
        if (!released) pool.play(safe, level(0.42f), level(0.42f), 1, 0, 1f);
    }

    public void six() {
        if (!released) pool.play(six, level(0.50f), level(0.50f), 1, 0, 1f);
    }

    public void home() {
        if (!released) pool.play(home, level(0.45f), level(0.45f), 1, 0, 1f);
    }

    public void finish() {
        if (!released) pool.play(finish, level(0.55f), level(0.55f), 1, 0, 1f);
    }

    public void lose() {
        if (!released) pool.play(lose, level(0.45f), level(0.45f), 1, 0, 1f);
    }

    public void countdown() {
        if (!released) pool.play(countdown, level(0.35f), level(0.35f), 1, 0, 1f);
    }

    public void matching() {
        if (!released) pool.play(matching, level(0.35f), level(0.35f), 1, 0, 1f);
    }

    public void joined() {
        if (!released) pool.play(join, level(0.42f), level(0.42f), 1, 0, 1f);
    }

    public void left() {
        if (!released) pool.play(leave, level(0.38f), level(0.38f), 1, 0, 1f);
    }

    public void tournament() {
        if (!released) pool.play(tournament, level(0.50f), level(0.50f), 1, 0, 1f);
    }

    public void micOn() {
        if (!released) pool.play(micOn, level(0.34f), level(0.34f), 1, 0, 1f);
    }

    public void micOff() {
        if (!released) pool.play(micOff, level(0.34f), level(0.34f), 1, 0, 1f);
    }

    public void chat() {
        if (!released) pool.play(chat, level(0.22f), level(0.22f), 1, 0, 1f);
    }

    public void emoji() {
        if (!released) pool.play(emoji, level(0.24f), level(0.24f), 1, 0, 1f);
    }

    public void gift() {
        if (!released) pool.play(gift, level(0.34f), level(0.34f), 1, 0, 1f);
    }

    public static void playMicOn(Context context) {
        LudoSfx s = sharedInstance(context);
        if (s != null) s.micOn();
    }

    public static void playMicOff(Context context) {
        LudoSfx s = sharedInstance(context);
        if (s != null) s.micOff();
    }

    public static void playChat(Context context) {
        LudoSfx s = sharedInstance(context);
        if (s != null) s.chat();
    }

    public static void playEmoji(Context context) {
        LudoSfx s = sharedInstance(context);
        if (s != null) s.emoji();
    }

    /**
     * Lazily creates the instance shared by the static play helpers; null without a context.
     */
    private static LudoSfx sharedInstance(Context context) {
        // The lock ensures that two first calls racing from different threads create only one
        // instance.
        synchronized (LudoSfx.class) {
            if (context == null) return null;
            if (shared == null) shared = new LudoSfx(context.getApplicationContext());
            return shared;
        }
    }

    /**
     * n is clamped to 1..6, so n = 0 still plays one hop. For n = 4, hops are posted at 0, 170,
     * 340 and 510 ms. Removing earlier callbacks first cancels hops still pending from a previous
     * move.
     */
    public void steps(int n) {
        ui.removeCallbacks(stepRunnable);
        int count = Math.max(1, Math.min(6, n));
        for (int i = 0; i < count; i++) ui.postDelayed(stepRunnable, i * 170L);
    }
    // Cycles the pitch slightly per pawn hop.
    private final Runnable stepRunnable = new Runnable() {
        @Override public void run() {
            if (released) return;
            // The rate cycles through 0.96, 0.98 and 1.00, so consecutive hops do not sound
            // identical.
            pool.play(step, level(0.28f), level(0.28f), 1, 0, 0.96f + (pitchFlip++ % 3) * 0.02f);
        }
    };

    /**
     * For example, master 80, SFX volume 50 and base 0.5 give 0.8 × 0.5 × 0.5 = 0.2. With SFX off
     * the level is 0, so the sound plays silently.
     */
    private float level(float base) {
        if (!LudoAudioPrefs.sfxEnabled(context)) return 0f;
        return (LudoAudioPrefs.masterVolume(context) / 100f) * base
                * (LudoAudioPrefs.gameVolume(context) / 100f);
    }

    /**
     * The flag is set first so a step runnable already running returns, then queued hops are
     * dropped, then the pool is freed. The instance cannot play again afterwards.
     */
    public void release() {
        released = true;
        ui.removeCallbacksAndMessages(null);
        pool.release();
    }
}
