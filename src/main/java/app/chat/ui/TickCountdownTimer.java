/*
 * Countdown timer that relays each tick, converted to whole seconds, and the finish to every
 * registered listener in the order they were added.
 */
package app.chat.ui;

import android.os.CountDownTimer;

import java.util.ArrayList;

import listeners.ChatInputListener;

public class TickCountdownTimer extends CountDownTimer {
    ArrayList<ChatInputListener> listeners;

    public TickCountdownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listeners = new ArrayList<>();
    }

    public void addListener(ChatInputListener chatInputListener) {
        this.listeners.add(chatInputListener);
    }

    @Override
    public void onFinish() {
        for (ChatInputListener listener : this.listeners) {
            listener.onCountdownFinished();
        }
    }

    // Listeners receive the remaining time in whole seconds.
    @Override
    public void onTick(long millisUntilFinished) {
        for (ChatInputListener listener : this.listeners) {
            // Integer division truncates: 2999 ms left gives 2, and anything under 1000 gives 0.
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }
}
