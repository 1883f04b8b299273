/*
 * Bridges interceptor requests to the log and mock stores: resolveRequest records the client,
 * looks up a mock for the request and builds the reply, logging a pass-through transaction when
 * the match carries no mock.
 */
package app.relay

import ge.devtool.app.NetworkLogStore
import ge.devtool.app.NetworkMockStore
import ge.devtool.app.model.NetworkTransaction
import java.util.UUID

internal object ScenarioRecorder {

    fun isNetworkEnabled(): Boolean = PluginGate.isPluginEnabled("network")

    fun recordInterceptorClient(interceptorHeader: String?) {
        NetworkLogStore.recordInterceptorClient(interceptorHeader)
    }

    fun logTransaction(transaction: NetworkTransaction) {
        NetworkLogStore.addTransaction(transaction)
    }

    fun resolveRequest(info: RequestInfo, now: Long = System.currentTimeMillis()): MockResponse {
        NetworkLogStore.recordInterceptorClient(info.interceptor)
        val matched = NetworkMockStore.matchMock(
            method = info.method,
            url = info.url,
            host = info.host,
            headers = info.headers,
            strictMatch = info.strictMatch,
            serial = info.serial,
        )
        val summaries = NetworkMockStore.listSummaries()
        // No match yields a reply telling whether any mocks exist, with the summaries listed.
        if (matched == null) {
            return ResponseFactory.create(hasMocks = NetworkMockStore.hasMocks(), mockSummaries = summaries)
        }
        if (matched.mock != null) {
            return ResponseFactory.create(matched, summaries)
        }

        // A match without a mock is logged as a transaction with a fresh UUID and the given time,
        // and that transaction is passed into the reply.
        val passThrough = ResponseFactory.create(
            requestInfo = info,
            matched = matched,
            timestampMillis = now,
            idGenerator = { UUID.randomUUID().toString() },
        )
        NetworkLogStore.addTransaction(passThrough)
        return ResponseFactory.create(matched, passThrough, summaries)
    }
}
