/*
 * Countdown timer that forwards each tick and the finish to its registered listeners in
 * registration order, plus a static key list shared by every instance. The constructor records its
 * key, isActive checks it and deactivate removes it; finishing does not remove a key, so callers
 * must call deactivate.
 */
package app.chat.ui;

import android.os.CountDownTimer;

import java.util.ArrayList;

import listeners.ChatEventListener;

public class KeyedCountdownTimer extends CountDownTimer {
    // Keys of the timers that have been created and not yet deactivated.
    private static final ArrayList<String> activeKeys = new ArrayList<>();
    ArrayList<ChatEventListener> listeners;

    public KeyedCountdownTimer(String key, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listeners = new ArrayList<>();
        // A key already present is not added again, so one deactivate call clears it even if
        // several timers were built with it.
        if (activeKeys.contains(key)) {
            return;
        }
        activeKeys.add(key);
    }

    public static boolean isActive(String key) {
        return activeKeys.contains(key);
    }

    public static void deactivate(String key) {
        activeKeys.remove(key);
    }

    public void addListener(ChatEventListener chatEventListener) {
        this.listeners.add(chatEventListener);
    }

    @Override
    public void onFinish() {
        for (ChatEventListener listener : this.listeners) {
            listener.onFinish();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        for (ChatEventListener listener : this.listeners) {
            listener.onTick(millisUntilFinished);
        }
    }
}
