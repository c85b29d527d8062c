package listeners;

/**
 * Told of a TickCountdownTimer's remaining whole seconds and its end.
 */
public interface ChatInputListener {
    void onTick(int secondsUntilFinished);

    void onCountdownFinished();
}
