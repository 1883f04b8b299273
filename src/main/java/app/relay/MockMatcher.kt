/*
 * Decides which mock rule answers an intercepted request. Group membership is applied in two
 * steps. isKept drops rules whose every holding group is disabled. When some groups are active,
 * isEligible narrows the rest to rules that are ungrouped, in an active group or picked. match
 * applies both steps, then the method, url, host and header checks, and returns the first hit in
 * list order. buildResult turns a hit and its running count into a result that keeps or withholds
 * the mock.
 */
package app.relay

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import kotlinx.serialization.Serializable

/**
 * A matched rule and its match count; mock is null once the count is past the rule's times.
 */
data class MockMatchResult(val ruleId: String, val count: Int, val mock: NetworkMock?)

@Serializable
data class MockSummary(val id: String, val method: String?, val url: String)

object MockMatcher {
    /**
     * Drops a mock when every group holding it is disabled; a mock in no group stays.
     */
    fun filter(mocks: List<NetworkMock>, groups: List<MockGroup>): List<NetworkMock> =
        mocks.filter { isKept(groupsHolding(it, groups)) }

    private fun groupsHolding(mock: NetworkMock, groups: List<MockGroup>): List<MockGroup> =
        groups.filter { mock.id in it.mockIds }

    /**
     * A rule held by a disabled g1 and an enabled g2 stays; a rule held only by g1 goes.
     */
    private fun isKept(holding: List<MockGroup>): Boolean = holding.isEmpty() || holding.any { it.enabled }

    /**
     * The first mock, in list order, that passes [filter], is eligible and matches the request.
     * With active groups, only mocks in no group, in an active group, or picked are eligible.
     */
    fun match(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        activeGroupIds: Set<String>,
        method: String,
        url: String,
        host: String?,
        headers: Collection<String>,
        strictMatch: Boolean,
        pickedRuleKeys: Set<String>,
    ): NetworkMock? = mocks.firstOrNull { mock ->
        val holding = groupsHolding(mock, groups)
        isKept(holding) &&
            isEligible(mock, holding, activeGroupIds, pickedRuleKeys) &&
            (mock.method == null || mock.method.equals(method, ignoreCase = true)) &&
            (if (strictMatch) url == mock.url else url.contains(mock.url)) &&
            (mock.host == null || mock.host == host) &&
            headers.containsAll(mock.headers)
    }

    private fun isEligible(
        mock: NetworkMock,
        holding: List<MockGroup>,
        activeGroupIds: Set<String>,
        pickedRuleKeys: Set<String>,
    ): Boolean {
        if (activeGroupIds.isEmpty() || mock.id in pickedRuleKeys) return true
        return holding.isEmpty() || holding.any { it.id in activeGroupIds }
    }

    fun buildResult(mock: NetworkMock, count: Int): MockMatchResult {
        val times = mock.times
        // With times 1, count 1 keeps the mock and count 2 gives null; a null times never caps.
        return MockMatchResult(mock.id, count, if (times == null || count <= times) mock else null)
    }

    fun summaries(mocks: List<NetworkMock>, groups: List<MockGroup>): List<MockSummary> =
        filter(mocks, groups).map { MockSummary(it.id, it.method, it.url) }
}
