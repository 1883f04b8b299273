package app.relay;

/**
 * The tunnel's connection state.
 */
public enum TunnelState {
    /**
     * Declaration order sets ordinals; reordering changes ordinal() and compareTo results.
     */
    NO_TUNNEL,
    WAITING,
    CONNECTED;
}
