package app.relay;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * A single secret held in a store. The {@link Continuation}-taking methods are suspending.
 */
public interface SecretStore {
    /**
     * Reads the stored secret.
     */
    Object read(Continuation<? super String> continuation);

    /**
     * Writes the secret.
     */
    Object write(String value, Continuation<? super Unit> continuation);

    /**
     * Clears the secret.
     */
    void clear();
}
