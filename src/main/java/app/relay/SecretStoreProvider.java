package app.relay;

import kotlin.coroutines.Continuation;

/**
 * Opens a {@link SecretStore} for the given namespace (suspending).
 */
public interface SecretStoreProvider {
    /**
     * Returns the store, or the coroutine suspension marker if suspended.
     */
    Object open(String namespace, Continuation<? super SecretStore> continuation);
}
