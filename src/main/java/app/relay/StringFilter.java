package app.relay;

/**
 * A filter over messages, decided from the raw text.
 */
public interface StringFilter {
    /**
     * Whether a frame is accepted.
     *
     * @param frame raw frame text.
     * @return true if the frame is accepted.
     */
    boolean accepts(String frame);
}
