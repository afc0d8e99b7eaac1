package com.calvizo.ludo;

import android.app.Activity;
import android.view.TextureView;

/** Plays one short video (an http URL or a content:/file: URI) onto a TextureView for the feed and the upload preview. */
public class VideoPlayerController {

    /** Playback callbacks: state 2 is buffering and 3 is ready. */
    public interface Listener {
        void onState(int state);
        void onError(String message);
    }

    /** Starts playing url on the texture, dropping any previous player. */
    public void play(Activity activity, TextureView texture, String url, boolean muted, Listener listener) {
    }

    /** The URL being played; "" when idle. */
    public String url() {
        return "";
    }

    public void setMuted(boolean muted) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void release() {
    }

    /** Duration in milliseconds; 0 when unknown. */
    public long duration() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }
}
