/*
 * Keeps the process-wide list of mock groups and publishes each change. Every write takes the
 * lock, builds a new list and sets both the volatile field and the state flow, so readers get a
 * whole snapshot without locking. Removals and renames also go out as events on buffered shared
 * flows; tryEmit drops an event instead of suspending when the 64-slot buffer is full.
 */
package ge.devtool.app

import app.relay.GroupSelector
import ge.devtool.app.model.MockGroup
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object MockGroupStore {
    @Volatile
    var groups: List<MockGroup> = emptyList()
        private set

    private val lock = Any()

    private val _flow = MutableStateFlow<List<MockGroup>>(emptyList())
    val flow: StateFlow<List<MockGroup>> = _flow.asStateFlow()

    private val _removedIds = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val removedIdsFlow: SharedFlow<String> = _removedIds.asSharedFlow()

    private val _renameEvents = MutableSharedFlow<Map<String, String>>(extraBufferCapacity = 64)
    val renameEvents: SharedFlow<Map<String, String>> = _renameEvents.asSharedFlow()

    /**
     * An empty map is ignored; otherwise the selector is remapped before listeners receive the
     * event.
     */
    fun renamed(remap: Map<String, String>) {
        if (remap.isEmpty()) return
        GroupSelector.remapGroups(remap)
        _renameEvents.tryEmit(remap)
    }

    /**
     * Null is a distinct state from an empty set, and it is the initial value.
     */
    private val _tracked = MutableStateFlow<Set<String>?>(null)
    val trackedFlow: StateFlow<Set<String>?> = _tracked.asStateFlow()

    fun setTracked(ids: Set<String>?) {
        _tracked.value = ids
    }

    private fun publish(next: List<MockGroup>) {
        groups = next
        _flow.value = next
    }

    fun add(group: MockGroup) = synchronized(lock) {
        publish(groups + group)
    }

    fun remove(id: String) {
        synchronized(lock) { publish(groups.filter { it.id != id }) }
        // Sent after the lock is released, even when no group had that id.
        _removedIds.tryEmit(id)
    }

    fun update(group: MockGroup) = synchronized(lock) {
        val idx = groups.indexOfFirst { it.id == group.id }
        // An unknown id changes nothing, so update never adds a group.
        if (idx >= 0) {
            val next = groups.toMutableList()
            next[idx] = group

            publish(next)
        }
    }

    fun replaceAll(next: List<MockGroup>) = synchronized(lock) {
        // Copies the input so later edits to a caller's mutable list cannot change the store.
        publish(next.toList())
    }

    fun clear() = replaceAll(emptyList())
}
