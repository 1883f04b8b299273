/*
 * The answer of POST /api/process. matched, mock and matchCount describe a hit, and transactionId
 * is set only for a logged pass-through.
 */
package app.relay

import ge.devtool.app.model.NetworkMock
import kotlinx.serialization.Serializable

@Serializable
data class MockResponse(
    val matched: Boolean,
    val hasMocks: Boolean,
    val mocks: List<MockSummary>,
    val mock: NetworkMock? = null,
    val matchCount: Int? = null,
    val transactionId: String? = null,
)
