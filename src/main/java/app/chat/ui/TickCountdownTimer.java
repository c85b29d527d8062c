package app.chat.ui;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Iterator;

import listeners.ChatInputListener;

/**
 * Listeners are called in the order they were added, and one added twice is called twice.
 */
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
        Iterator<ChatInputListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onCountdownFinished();
        }
    }

    // Listeners receive the remaining time in whole seconds.
    @Override
    public void onTick(long millisUntilFinished) {
        Iterator<ChatInputListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            // Integer division truncates, so 2999 ms is reported as 2 and the last tick can report
            // 0.
            iterator.next().onTick((int) (millisUntilFinished / 1000));
        }
    }
}
