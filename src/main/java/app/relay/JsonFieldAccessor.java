package app.relay;

import kotlinx.serialization.json.JsonElement;

/**
 * Reads fields of a {@code JsonElement} payload.
 */
public interface JsonFieldAccessor {
    /**
     * Whether the element matches {@code key}.
     */
    boolean containsKey(JsonElement json, String key);

    /**
     * Resolves the element into a {@link ResolvedField}, using {@code messageKey}.
     */
    ResolvedField resolve(JsonElement json, String messageKey);
}
