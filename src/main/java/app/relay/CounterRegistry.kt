package app.relay

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class CounterRegistry {
    /**
     * Counters are keyed by the pair (device, mock id), and the device may be null.
     */
    private val counters = ConcurrentHashMap<Pair<String?, String>, AtomicInteger>()

    /**
     * The first call for a pair returns 1.
     */
    fun incrementCount(device: String?, mockId: String): Int =
        counters.computeIfAbsent(device to mockId) { AtomicInteger(0) }.incrementAndGet()

    fun removeByMockId(mockId: String) {
        counters.keys.removeIf { it.second == mockId }
    }

    /**
     * A null argument removes only counters whose device is null.
     */
    fun removeByDevice(device: String?) {
        counters.keys.removeIf { it.first == device }
    }

    fun clear() {
        counters.clear()
    }
}
