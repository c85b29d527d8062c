package listeners;

/**
 * Told of a KeyedCountdownTimer's ticks and its end.
 */
public interface ChatEventListener {
    void onTick(long millisUntilFinished);

    void onFinish();
}
