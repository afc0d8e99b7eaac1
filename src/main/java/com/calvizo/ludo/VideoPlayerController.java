package com.calvizo.ludo;

import android.app.Activity;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.Collections;

/** Plays one short video (an http URL or a content:/file: URI) onto a TextureView for the feed and the upload preview. */
public class VideoPlayerController {

    /** Playback callbacks: state 2 is buffering and 3 is ready. */
    public interface Listener {
        void onState(int state);
        void onError(String message);
    }

    private ExoPlayer player;
    private String url = "";

    /**
     * Starts playing url on the texture, dropping any previous player. The player is built on the
     * calling (main) thread, so its callbacks, and with them the listener, run on the main thread.
     */
    public void play(Activity activity, TextureView texture, String url, boolean muted, Listener listener) {
        release();
        if (activity == null || url == null || url.isEmpty()) return;
        // Streams of the backend need the session's bearer token; DefaultDataSource hands
        // content: and file: URIs to their own sources and only http(s) to this factory.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(false);
        if (Session.token() != null) http.setDefaultRequestProperties(Collections.singletonMap("Authorization", "Bearer " + Session.token()));
        player = new ExoPlayer.Builder(activity)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity, http)))
                .build();
        this.url = url;
        if (texture != null) player.setVideoTextureView(texture);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVolume(muted ? 0f : 1f);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { if (listener != null) listener.onState(state); }
            @Override public void onPlayerError(PlaybackException error) {
                if (listener != null) listener.onError(error.getMessage() == null ? error.getErrorCodeName() : error.getMessage());
            }
        });
        player.setMediaItem(MediaItem.fromUri(url));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /** The URL being played; "" when idle. */
    public String url() {
        return url;
    }

    public void setMuted(boolean muted) {
        if (player != null) player.setVolume(muted ? 0f : 1f);
    }

    public void resume() {
        if (player != null) player.play();
    }

    public void pause() {
        if (player != null) player.pause();
    }

    public void release() {
        if (player != null) player.release();
        player = null;
        url = "";
    }

    /** Duration in milliseconds; 0 when unknown. */
    public long duration() {
        long d = player == null ? 0 : player.getDuration();
        return d > 0 ? d : 0;
    }

    /**
     * True while playback is wanted, buffering included, so a tap during buffering pauses rather
     * than asking to play again.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }
}
