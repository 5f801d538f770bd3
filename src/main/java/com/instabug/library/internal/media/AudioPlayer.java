package com.instabug.library.internal.media;

import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import com.instabug.library.util.InstabugSDKLogger;

import java.util.HashMap;
import java.util.Map;

/** Plays one audio file or URL at a time; tells the listener of a file when its play stops. */
public class AudioPlayer {

    @Nullable
    private MediaPlayer mediaPlayer;
    @Nullable
    private String currentUrl;
    private final Map<String, OnStopListener> stopListeners = new HashMap<>();

    public abstract static class OnStopListener {
        final String url;

        public OnStopListener(String url) {
            this.url = url;
        }

        public abstract void onStop();
    }

    /** Keeps one listener per file: a newer one for the same file replaces the older. */
    public void addOnStopListener(OnStopListener listener) {
        stopListeners.put(listener.url, listener);
    }

    public void start(String url) {
        stop();
        currentUrl = url;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setDataSource(url);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> stop());
            player.prepareAsync();
        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "playing " + url + " failed", e);
            stop();
        }
    }

    public void pause() {
        stop();
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (currentUrl != null) {
            OnStopListener listener = stopListeners.get(currentUrl);
            currentUrl = null;
            if (listener != null) listener.onStop();
        }
    }
}
