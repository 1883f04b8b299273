/*
 * Tracks which mock groups apply: a reference-counted global activation plus per-device
 * registrations keyed by uppercased serial, all under one lock. Every change recomputes a volatile
 * union that requests without a serial read lock-free, and changes reset matching hit counters so
 * counting restarts for the affected device.
 */
package app.relay

import ge.devtool.app.NetworkMockStore

internal object GroupSelector {

    data class Selection(val groups: Set<String>?, val device: String?)

    private val lock = Any()

    private var activeGroups: Set<String>? = null
    private var activeCount = 0

    private val registrations = mutableListOf<Pair<String, MutableSet<String>>>()

    @Volatile
    private var effectiveGroups: Set<String>? = null

    fun activate(groups: Set<String>) {
        synchronized(lock) {
            activeCount++
            if (activeCount == 1) {
                activeGroups = groups
                refreshEffectiveLocked()
                NetworkMockStore.counter.removeByDevice(null)
            }
        }
    }

    fun deactivate() {
        synchronized(lock) {
            activeCount--
            if (activeCount <= 0) {
                activeCount = 0
                activeGroups = null
                refreshEffectiveLocked()
            }
        }
    }

    fun register(key: String, groups: Set<String>): () -> Unit {
        val normalizedKey = key.uppercase()
        val registration = normalizedKey to HashSet(groups)
        synchronized(lock) {
            // Counters without a device reset when nothing was selected before, and a key's
            // counters reset on its first registration.
            if (activeGroups == null && registrations.isEmpty()) {
                NetworkMockStore.counter.removeByDevice(null)
            }
            if (registrations.none { it.first == normalizedKey }) {
                NetworkMockStore.counter.removeByDevice(normalizedKey)
            }
            registrations += registration
            refreshEffectiveLocked()
        }
        // The closure removes this exact pair by identity; the key's counters drop only after its
        // last registration goes.
        return { removeRegistration(normalizedKey, registration) }
    }

    fun resolveSelection(serialHeader: String?): Selection {
        if (serialHeader == null) {
            return Selection(effectiveGroups, null)
        }
        val normalized = serialHeader.uppercase()
        synchronized(lock) {
            // Registrations {x} and {y} for "abc" give Selection({x, y}, "ABC") for header "Abc".
            val matching = registrations.filter { it.first == normalized }
            if (matching.isNotEmpty()) {
                val union = HashSet<String>()
                matching.forEach { union += it.second }
                return Selection(union, normalized)
            }
            // A serial with no registration falls back to the global groups, not the effective
            // union.
            return if (activeGroups != null) {
                Selection(activeGroups, null)
            } else {
                Selection(null, null)
            }
        }
    }

    fun remapGroups(rename: Map<String, String>) {
        if (rename.isEmpty()) return
        synchronized(lock) {
            // Unmapped names stay; with a→b, {a, c} becomes {b, c} and {a, b} collapses to {b}.
            activeGroups = activeGroups?.let { remapSetLocked(rename, it) }
            registrations.forEach { (_, set) ->
                val remapped = remapSetLocked(rename, set)
                // Rewritten in place so each pair stays the object its unregister closure matches
                // by reference.
                set.clear()
                set.addAll(remapped)
            }
            refreshEffectiveLocked()
        }
    }

    private fun remapSetLocked(rename: Map<String, String>, source: Set<String>): Set<String> {
        val out = HashSet<String>()
        source.forEach { name -> out += rename[name] ?: name }
        return out
    }

    private fun removeRegistration(key: String, registration: Pair<String, MutableSet<String>>) {
        synchronized(lock) {
            if (registrations.removeIf { it === registration }) {
                if (registrations.none { it.first == key }) {
                    NetworkMockStore.counter.removeByDevice(key)
                }
                refreshEffectiveLocked()
            }
        }
    }

    private fun refreshEffectiveLocked() {
        effectiveGroups =
            if (activeGroups == null && registrations.isEmpty()) {
                null
            } else {
                // Active groups first, then every registered group, in insertion order
                val base = activeGroups ?: emptySet()
                base + registrations.flatMap { it.second }
            }
    }
}
