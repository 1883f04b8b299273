/*
 * Holds one endpoint message, timestamped at creation unless given, optionally marked as an error.
 */
package app.relay

data class ServerLogEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val endpoint: String,
    val message: String,
    val isError: Boolean = false,
)
