package ge.devtool.app

import ge.devtool.app.model.NetworkStreamMessage

/**
 * The stream-chunk log for one transaction: the captured chunk events, how many events were
 * trimmed, and the closing message, if any.
 */
data class NetworkStreamLog(
    private val transactionId: String,
    val events: List<NetworkStreamMessage> = emptyList(),
    val eventsTrimmed: Int = 0,
    val closed: NetworkStreamMessage? = null,
)
