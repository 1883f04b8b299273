package app.relay;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Hook that transforms and emits messages.
 *
 * - [transform] synchronously returns the rewritten message.
 * - [emit] is suspending and hands a message on.
 */
public interface MessageTransformer {
    String transform(String message);

    /**
     * Returns Unit, or the coroutine suspension marker when it suspends.
     */
    Object emit(String message, Continuation<? super Unit> continuation);
}
