package app.relay

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * An intercepted request, as POST /api/process receives it. serial is the device serial that
 * GroupSelector resolves; interceptor is the X-DevScenario-Interceptor header, not the body.
 */
@Serializable
data class RequestInfo(
    val method: String,
    val url: String,
    val host: String? = null,
    val headers: List<String> = emptyList(),
    val body: String? = null,
    val strictMatch: Boolean = false,
    val serial: String? = null,
    @Transient val interceptor: String? = null,
)
