package com.zoho.livechat.android.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a player, a saved position and a progress listener for each audio address.
 */
public class MediaPlayerHelper {

    /** Hears the position (ms) of an audio, and whether it is playing. */
    public interface ProgressListener {
        void onProgress(int position, boolean playing);
    }

    private static final Map<String, Player> players = new HashMap<>();
    private static final Map<String, Integer> positions = new HashMap<>();
    private static final Map<String, ProgressListener> listeners = new HashMap<>();

    public static Player getPlayer(String url) {
        return players.get(url);
    }

    /** The saved position (ms) of the audio at url; 0 when none. */
    public static int getProgress(String url) {
        Integer position = positions.get(url);
        return position == null ? 0 : position;
    }

    public static void setProgress(String url, int position) {
        positions.put(url, position);
    }

    /** One listener an address: the row bound to it last. */
    public static void addProgressListener(String url, ProgressListener listener) {
        listeners.put(url, listener);
    }

    /** A prepared player for the file at uri, kept for url. */
    static Player createPlayer(String url, Uri uri) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(MobilistenInitProvider.applicationContext(), uri);
        mediaPlayer.prepare();
        Player player = new Player(url, mediaPlayer);
        players.put(url, player);
        return player;
    }

    private static void report(String url, int position, boolean playing) {
        ProgressListener listener = listeners.get(url);
        if (listener != null) {
            listener.onProgress(position, playing);
        }
    }

    /** Plays one audio, telling its listener the position every 200ms. */
    public static class Player {
        private final String url;
        private final MediaPlayer mediaPlayer;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                setProgress(url, mediaPlayer.getCurrentPosition());
                report(url, mediaPlayer.getCurrentPosition(), true);
                handler.postDelayed(this, 200);
            }
        };

        Player(String url, MediaPlayer mediaPlayer) {
            this.url = url;
            this.mediaPlayer = mediaPlayer;
            mediaPlayer.setOnCompletionListener(player -> stop(0, true));
        }

        /** Plays from position ms, or on from where it is when position is negative. */
        void start(int position) {
            if (position >= 0) {
                mediaPlayer.seekTo(position);
            }
            mediaPlayer.start();
            handler.removeCallbacks(tick);
            handler.post(tick);
        }

        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        public int getPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        /** Pauses, keeps position as the saved one and, when notify, tells the listener. */
        public void stop(int position, boolean notify) {
            handler.removeCallbacks(tick);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            setProgress(url, position);
            if (notify) {
                report(url, position, false);
            }
        }
    }
}
