/*
 * Keeps a log of streamed network messages for each transaction, exposed as a read-only map flow.
 * Three limits apply: how many streams are kept, how many events each stream holds and how many
 * data characters are retained in total. appendMessages filters and truncates incoming messages,
 * then merges each one into its transaction's log through applyMessage. It then trims old streams
 * and, via evictOldestEvents, old events. The map's insertion order tracks recency, totalBytes is
 * a running sum of retained event data lengths that every trim path must adjust, and each batch is
 * applied under the object's lock and published as a new map.
 */
package ge.devtool.app

import ge.devtool.app.model.NetworkStreamMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkStreamStore {
    private val streamLogs = MutableStateFlow<Map<String, NetworkStreamLog>>(emptyMap())
    val streams: StateFlow<Map<String, NetworkStreamLog>> = streamLogs.asStateFlow()
    private val streamKinds = setOf("event", "frame", "closed")
    /**
     * Sum of the data lengths, in characters, of the events currently held; it is changed only
     * inside the lock.
     */
    private var totalBytes = 0L

    fun appendMessages(
        messages: List<NetworkStreamMessage>,
        filter: (String) -> Boolean = ::hasTransaction,
    ) {
        synchronized(this) {
            // Only the first 1000 messages of a batch are considered, and the cut happens before
            // filtering.
            val accepted = messages.take(MaxMessagesPerAppend).filter { it.matchesFilter(filter) }
            if (accepted.isEmpty()) return
            // A copy is edited so that collectors see one new map per batch.
            val updated = LinkedHashMap(streamLogs.value)
            accepted.forEach { message ->
                val transactionId = message.transactionId
                // Removing and re-adding moves the transaction to the end of the insertion order,
                // so the first keys belong to the least recently updated streams.
                val existing = updated.remove(transactionId) ?: NetworkStreamLog(transactionId = transactionId)
                updated[transactionId] = existing.applyMessage(truncateFields(message))
            }
            // Keep only the most recently updated streams.
            while (updated.size > MaxStreams) {
                val oldest = updated.remove(updated.keys.first())
                totalBytes -= oldest?.events?.sumOf { it.payloadSize() } ?: 0L
            }
            // Runs after the stream cap, so the bytes of removed streams are already subtracted.
            evictOldestEvents(updated)
            streamLogs.value = updated
        }
    }

    fun clear() = synchronized(this) {
        streamLogs.value = emptyMap()
        totalBytes = 0L
    }

    private fun NetworkStreamLog.applyMessage(message: NetworkStreamMessage): NetworkStreamLog {
        // Kinds other than event and frame only replace closed and add nothing to the byte
        // budget.
        if (message.kind != "event" && message.kind != "frame") return copy(closed = message)
        // An event is kept only if its sequence exceeds that of the last kept event; an empty log
        // uses 0 as the floor, so duplicate, reordered and non-positive sequences are dropped.
        val validAfter = events.lastOrNull()?.sequence ?: 0L
        if (message.sequence <= validAfter) return this
        totalBytes += message.payloadSize()
        val combined = events + message
        // Example: 500 events plus one gives an overflow of 1, so the oldest event is dropped and
        // eventsTrimmed grows by 1.
        val overflow = (combined.size - MaxEventsPerStream).coerceAtLeast(0)
        if (overflow > 0) totalBytes -= combined.take(overflow).sumOf { it.payloadSize() }
        return copy(
            events = if (overflow > 0) combined.drop(overflow) else combined,
            eventsTrimmed = eventsTrimmed + overflow,
        )
    }

    // Drops the oldest buffered events until the retained payload fits the byte budget.
    private fun evictOldestEvents(updated: MutableMap<String, NetworkStreamLog>) {
        while (totalBytes > MaxEventRetainedBytes) {
            // Takes events from the least recently updated stream that still has any, and stops
            // when no stream has events left.
            val entry = updated.entries.firstOrNull { it.value.events.isNotEmpty() } ?: return
            totalBytes -= entry.value.events.first().payloadSize()
            entry.setValue(entry.value.copy(events = entry.value.events.drop(1), eventsTrimmed = entry.value.eventsTrimmed + 1))
        }
    }

    private fun truncateFields(message: NetworkStreamMessage): NetworkStreamMessage {
        val data = message.data
        // dataTruncated stays true if it was already set, and becomes true when data exceeds 16384
        // characters.
        val truncated = data != null && data.length > MaxDataCharsPerMessage
        return message.copy(
            eventType = message.eventType?.take(256),
            eventId = message.eventId?.take(256),
            data = data?.take(MaxDataCharsPerMessage),
            dataTruncated = message.dataTruncated || truncated,
            direction = message.direction?.take(256),
            opcode = message.opcode?.take(256),
            reason = message.reason?.take(256),
            error = message.error?.take(500),
            closeReason = message.closeReason?.take(256),
            initiatedBy = message.initiatedBy?.take(256),
        )
    }

    private fun NetworkStreamMessage.payloadSize(): Long = data?.length?.toLong() ?: 0L

    /**
     * Default filter: accepts only ids present in NetworkLogStore's current state.
     */
    private fun hasTransaction(id: String): Boolean = NetworkLogStore.state.value.any { it.id == id }

    private fun NetworkStreamMessage.matchesFilter(filter: (String) -> Boolean): Boolean =
        kind in streamKinds && filter(transactionId)
}

private const val MaxStreams = 50

private const val MaxEventsPerStream = 500

private const val MaxMessagesPerAppend = 1000

private const val MaxDataCharsPerMessage = 16384

private const val MaxEventRetainedBytes = 4_000_000L
