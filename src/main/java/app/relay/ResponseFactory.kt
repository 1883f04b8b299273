/*
 * Builds the replies of /api/process for its three outcomes: no match, a match whose mock answers,
 * and a match past its times. The no-match reply leaves mock, matchCount and transactionId null.
 * Any match sets hasMocks true. For a pass-through the transaction is built first and its id is
 * copied into transactionId, so the client can tie the reply to the logged entry, whose mockId is
 * the rule.
 */
package app.relay

import ge.devtool.app.model.NetworkTransaction

object ResponseFactory {
    /** No rule matched. */
    fun create(hasMocks: Boolean, mockSummaries: List<MockSummary>): MockResponse =
        MockResponse(matched = false, hasMocks = hasMocks, mocks = mockSummaries)

    /** A rule matched and its mock answers. */
    fun create(matched: MockMatchResult, mockSummaries: List<MockSummary>): MockResponse =
        MockResponse(
            matched = true,
            hasMocks = true,
            mocks = mockSummaries,
            mock = matched.mock,
            matchCount = matched.count,
        )

    /** The transaction logged for a request that a rule matched past its times. */
    fun create(
        requestInfo: RequestInfo,
        matched: MockMatchResult,
        timestampMillis: Long,
        idGenerator: () -> String,
    ): NetworkTransaction =
        NetworkTransaction(
            id = idGenerator(),
            method = requestInfo.method,
            url = requestInfo.url,
            timestamp = timestampMillis,
            requestBody = requestInfo.body,
            mockId = matched.ruleId,
        )

    /** A rule matched past its times: the request passes through, logged as [passThrough]. */
    fun create(
        matched: MockMatchResult,
        passThrough: NetworkTransaction,
        mockSummaries: List<MockSummary>,
    ): MockResponse = create(matched, mockSummaries).copy(transactionId = passThrough.id)
}
