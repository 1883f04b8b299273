/*
 * Publishes the users whose turnsOn is non-empty, together with a count of how often each rule
 * appears across all users' turnsOn, on behalf of one owning source. refresh replaces both flows
 * and records the source; release clears them only for that source or for a null one.
 */
package ge.devtool.app

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive

object PickedMockRules {
    private val usersFlow = MutableStateFlow<List<MockUser>>(emptyList())

    val users: StateFlow<List<MockUser>> = usersFlow.asStateFlow()

    private val usesFlow = MutableStateFlow<Map<String, Int>>(emptyMap())

    val uses: StateFlow<Map<String, Int>> = usesFlow.asStateFlow()

    private var owner: Any? = null

    fun ruleKeys(): Set<String> = usesFlow.value.keys

    @Synchronized
    fun refresh(all: Collection<MockUser>, source: Any?) {
        // A cancelled scope cannot overwrite the current state.
        if (source is CoroutineScope && !source.isActive) return
        owner = source
        usersFlow.value = all.filter { it.turnsOn.isNotEmpty() }
        // Example: if the turnsOn of two users both yield rule "a", uses["a"] is 2.
        usesFlow.value = all
            .flatMap { MockSelection.rules(it.turnsOn) }
            .groupingBy { it }
            .eachCount()
    }

    /**
     * Defaults to the published snapshot and runs without the lock.
     */
    fun usersOf(mockId: String, groups: List<MockGroup>, allUsers: List<MockUser> = usersFlow.value): List<MockUser> {
        val entry = MockSelection.ruleEntry(mockId)
        val groupIds = groups.filter { mockId in it.mockIds }.mapTo(HashSet()) { it.id }
        // A user picks the mock directly or through one of the groups containing it.
        return allUsers.filter { user -> entry in user.turnsOn || user.turnsOn.any { it in groupIds } }
    }

    @Synchronized
    fun release(source: Any?) {
        // A release from another source leaves the current owner's data in place.
        if (source != null && source !== owner) return
        owner = null
        usersFlow.value = emptyList()
        usesFlow.value = emptyMap()
    }

}
