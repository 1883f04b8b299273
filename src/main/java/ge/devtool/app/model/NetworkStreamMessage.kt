package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * One message of a streamed transaction; kind is "event", "frame" or "closed".
 */
@Serializable
data class NetworkStreamMessage(
    val transactionId: String,
    val kind: String,
    val sequence: Long,
    val data: String? = null,
    val dataTruncated: Boolean = false,
    val eventType: String? = null,
    val eventId: String? = null,
    val direction: String? = null,
    val opcode: String? = null,
    val reason: String? = null,
    val error: String? = null,
    val closeReason: String? = null,
    val initiatedBy: String? = null,
)
