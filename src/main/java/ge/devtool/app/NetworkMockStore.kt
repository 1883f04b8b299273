package ge.devtool.app

import app.relay.CounterRegistry
import app.relay.GroupSelector
import app.relay.MockMatchResult
import app.relay.MockMatcher
import app.relay.MockSummary
import ge.devtool.app.model.NetworkMock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkMockStore {
    // Read without holding the lock; writes go through [lock].
    @Volatile
    private var mocks: List<NetworkMock> = emptyList()

    val currentMocks: List<NetworkMock> get() = mocks

    private val lock = Any()
    private val mocksFlow = MutableStateFlow<List<NetworkMock>>(emptyList())

    val flow: StateFlow<List<NetworkMock>> = mocksFlow.asStateFlow()

    // Match counts per rule.
    internal val counter = CounterRegistry()

    private fun setMocks(list: List<NetworkMock>) {
        // Callers hold the lock, so the volatile list and the flow change together for writers.
        // Lock-free readers may still see the list before the flow.
        mocks = list
        mocksFlow.value = list
    }

    fun add(mock: NetworkMock) {
        synchronized(lock) {
            // Drops every count stored under this id across all devices.
            counter.removeByMockId(mock.id)
            setMocks(mocks + mock)
        }
    }

    fun remove(id: String) {
        synchronized(lock) {
            counter.removeByMockId(id)
            setMocks(mocks.filter { it.id != id })
        }
    }

    fun update(mock: NetworkMock) {
        synchronized(lock) {
            val idx = mocks.indexOfFirst { it.id == mock.id }
            // Editing a rule resets its match count.
            if (idx >= 0) {
                counter.removeByMockId(mock.id)
                setMocks(mocks.toMutableList().apply { set(idx, mock) })
            }
        }
    }

    fun replaceAll(list: List<NetworkMock>) {
        synchronized(lock) {
            counter.clear()
            // Copies the list so later changes to the caller's list cannot alter the stored rules.
            setMocks(list.toList())
        }
    }

    fun clear() {
        replaceAll(emptyList())
    }

    /** Resets the match count of one rule. */
    fun resetCounter(id: String) {
        counter.removeByMockId(id)
    }

    /**
     * Returns the first mock matching the request together with its updated match count,
     * or null when no rule matches.
     */
    fun matchMock(
        method: String,
        url: String,
        host: String?,
        headers: Collection<String>,
        strictMatch: Boolean,
        serial: String?,
    ): MockMatchResult? {
        // Single read of the volatile list.
        val snapshot = mocks
        if (snapshot.isEmpty()) return null
        val selection = GroupSelector.resolveSelection(serial)
        val mock = MockMatcher.match(
            snapshot, MockGroupStore.groups, selection.groups ?: emptySet(),
            method, url, host, headers, strictMatch,
            PickedMockRules.ruleKeys(),
        ) ?: return null
        // Counts are keyed by device and mock id, so each device counts matches separately.
        val count = counter.incrementCount(selection.device, mock.id)
        return MockMatcher.buildResult(mock, count)
    }

    /**
     * Can be false while rules exist, because the group filter may exclude them all.
     */
    fun hasMocks(): Boolean = MockMatcher.filter(mocks, MockGroupStore.groups).isNotEmpty()

    fun listSummaries(): List<MockSummary> = MockMatcher.summaries(mocks, MockGroupStore.groups)

}
