package app.relay

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class CounterRegistry {
    /**
     * Counters are keyed by the pair (key, group), and the key may be null.
     */
    private val counters = ConcurrentHashMap<Pair<String?, String>, AtomicInteger>()

    /**
     * The first call for a pair returns 1.
     */
    fun incrementCount(key: String?, groupName: String): Int =
        counters.computeIfAbsent(key to groupName) { AtomicInteger(0) }.incrementAndGet()

    fun removeBySecond(secondKey: String) {
        counters.keys.removeIf { it.second == secondKey }
    }

    /**
     * A null argument removes only counters whose key is null.
     */
    fun removeByFirst(first: String?) {
        counters.keys.removeIf { it.first == first }
    }

    fun clear() {
        counters.clear()
    }
}
