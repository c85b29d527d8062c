package com.zoho.livechat.android.utils;

import android.net.Uri;

/**
 * Plays one audio message at a time.
 */
public class AudioPlaybackUtils {

    private static String currentUrl;

    /** The address of the audio played last. */
    public static String getCurrentUrl() {
        return currentUrl;
    }

    public static boolean isPlaying(String url) {
        MediaPlayerHelper.Player player = MediaPlayerHelper.getPlayer(url);
        return url != null && url.equals(currentUrl) && player != null && player.isPlaying();
    }

    /** Plays the file at uri from startFrom ms; startFrom -1 pauses it if it is playing. */
    public static void play(String url, Uri uri, int startFrom) {
        MediaPlayerHelper.Player player = MediaPlayerHelper.getPlayer(url);
        if (startFrom == -1 && player != null && player.isPlaying()) {
            player.stop(player.getPosition(), true);
            return;
        }
        try {
            if (player == null) {
                player = MediaPlayerHelper.createPlayer(url, uri);
            }
            player.start(startFrom);
            currentUrl = url;
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }
}
