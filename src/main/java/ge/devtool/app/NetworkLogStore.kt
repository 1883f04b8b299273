/*
 * Keeps an observable in-memory list of captured network transactions, capped at 200, and mirrors
 * it to an append-only JSON-lines log file. On first access the list is seeded from the last 200
 * non-blank lines of that file, and a later line with the same id replaces an earlier one.
 * addTransaction updates the flow at once and queues the file write on a single daemon thread, so
 * appends, clears and compactions run in the order they were submitted. Further flows expose the
 * recording switch and what was last seen from the interceptor client.
 */
package ge.devtool.app

import app.relay.RunContextHolder
import app.relay.TextFileWriter
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.Executors

object NetworkLogStore {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    private val writeExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "network-log-writer").apply { isDaemon = true }
    }

    /**
     * Seeded during object initialisation, so whichever thread first touches this object pays for
     * reading the log file.
     */
    private val transactionsFlow = MutableStateFlow(loadTransactions())
    val state: StateFlow<List<NetworkTransaction>> = transactionsFlow.asStateFlow()

    private val recordingFlow = MutableStateFlow(true)
    val recording: StateFlow<Boolean> = recordingFlow.asStateFlow()
    /**
     * The whole set is replaced on each change and never mutated, so the volatile write alone
     * makes a new set visible to addTransaction on other threads.
     */
    @Volatile
    private var excludedHosts: Set<String> = emptySet()

    private val lastInterceptorSeenFlow = MutableStateFlow<Long?>(null)
    val lastInterceptorSeenMs: StateFlow<Long?> = lastInterceptorSeenFlow.asStateFlow()

    private val interceptorClientFlow = MutableStateFlow<InterceptorClient?>(null)
    val interceptorClient: StateFlow<InterceptorClient?> = interceptorClientFlow.asStateFlow()

    private val interceptorRewritesFlow = MutableStateFlow<Boolean?>(null)
    val interceptorRewrites: StateFlow<Boolean?> = interceptorRewritesFlow.asStateFlow()

    fun getTransactions(): List<NetworkTransaction> = transactionsFlow.value

    fun setInterceptorRewrites(enabled: Boolean) { interceptorRewritesFlow.value = enabled }

    fun recordInterceptorClient(ua: String?) {
        lastInterceptorSeenFlow.value = System.currentTimeMillis()
        // The timestamp moves on every call, but the client is only replaced when parsing
        // succeeds, so an unparsable agent string keeps the previous client.
        InterceptorClient.parse(ua)?.let { interceptorClientFlow.value = it }
    }

    fun setRecording(enabled: Boolean) {
        recordingFlow.value = enabled
    }

    fun setExcludedHosts(hosts: Set<String>) {
        excludedHosts = hosts
    }

    fun addTransaction(transaction: NetworkTransaction) {
        if (!recordingFlow.value) return
        if (isExcluded(transaction)) return
        // The context-attached value is the one that is both kept in memory and written to disk.
        val final = RunContextHolder.attachContext(transaction)
        // update may rerun this lambda under contention, so it stays free of side effects and the
        // file write is queued only afterwards.
        transactionsFlow.update { current ->
            val idx = current.indexOfFirst { it.id == final.id }
            when {
                idx >= 0 -> current.toMutableList().also { it[idx] = final }
                else -> {
                    val appended = (current + final)
                    // A known id is replaced in place and keeps its position; a new one is
                    // appended, so with 200 entries the list grows to 201 and drop(1) keeps the
                    // newest 200.
                    if (appended.size > MAX_TRANSACTIONS) appended.drop(appended.size - MAX_TRANSACTIONS) else appended
                }
            }
        }
        appendAsync(final)
    }

    private fun isExcluded(transaction: NetworkTransaction): Boolean {
        if (excludedHosts.isEmpty()) return false
        return extractHost(transaction.url) in excludedHosts
    }

    private fun extractHost(url: String): String? {
        val afterScheme = url.substringAfter("://", url)
        val hostEnd = afterScheme.indexOfFirst { it == '/' || it == '?' }
        val host = if (hostEnd == -1) afterScheme else afterScheme.substring(0, hostEnd)
        // A blank host becomes null, which is never in the excluded set.
        return host.ifBlank { null }
    }

    fun clear() {
        transactionsFlow.value = emptyList()
        NetworkStreamStore.clear()
        // Because the clear is queued, appends submitted earlier still reach the file before it is
        // emptied.
        writeExecutor.execute { clearFile() }
    }

    private fun appendAsync(transaction: NetworkTransaction) {
        writeExecutor.execute { appendLine(transaction) }
    }

    private fun loadTransactions(): List<NetworkTransaction> {
        val file = AppPaths.networkLog()
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            // A line that fails to decode is skipped alone rather than discarding the whole load.
            readRecentLines(MAX_TRANSACTIONS).mapNotNull { line ->
                runCatching { json.decodeFromString<NetworkTransaction>(line) }.getOrNull()
            }.associateBy { it.id }.values.toList()
        } catch (e: Exception) {
            AppLogger.e(TAG, "load failed", e)
            emptyList()
        }
    }
    private fun readRecentLines(maxEntries: Int): List<String> {
        val file = AppPaths.networkLog()
        if (!file.exists()) return emptyList()

        // The whole file is read into memory before only the tail is kept.
        val lines = file.useLines { sequence ->
            sequence
                .filter { it.isNotBlank() }
                .toList()
        }

        return lines.takeLast(maxEntries)
    }

    private fun clearFile() {
        runCatching {
            val file = AppPaths.networkLog()
            if (file.exists()) {
                file.writeText("")
            }
        }.onFailure {
            AppLogger.e(TAG, "clear failed", it)
        }
    }
    private fun appendLine(transaction: NetworkTransaction) {
        try {
            AppPaths.networkLog().parentFile?.let { parent ->
                if (!parent.exists()) {
                    parent.mkdirs()
                }
            }
            val toStore = transaction.stripImageBody()
            AppPaths.networkLog().appendText(json.encodeToString(toStore) + "\n")
            // Updates to the same id append extra lines, so past 32 MiB the file is rewritten to
            // its last 200 lines, which may cover fewer than 200 distinct transactions.
            if (AppPaths.networkLog().length() > MAX_LOG_FILE_BYTES) {
                compactLogFile()
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "append failed", e)
        }
    }

    private fun compactLogFile() {
        try {
            val lines = readRecentLines(MAX_TRANSACTIONS)
            TextFileWriter.write(AppPaths.networkLog(), lines.joinToString(separator = "\n", postfix = "\n"))
        } catch (e: Exception) {
            AppLogger.e(TAG, "compaction failed", e)
        }
    }

    // Image data URI bodies are not written to the log file; the response body is dropped.
    private fun NetworkTransaction.stripImageBody(): NetworkTransaction {
        val body = responseBody ?: return this
        val isImage = body.startsWith("data:image/")
        return if (!isImage) this else copy(responseBody = null)
    }

    private const val MAX_TRANSACTIONS = 200
    
    private const val MAX_LOG_FILE_BYTES = 32 * 1024 * 1024

    private const val TAG = "NetworkLogStore"
}
