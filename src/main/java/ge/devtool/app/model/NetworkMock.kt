package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * A mock rule. A null method or host matches any; each header must be among the request's.
 * times caps how many matches the rule answers; past that it still matches but passes through.
 */
@Serializable
data class NetworkMock(
    val id: String,
    val method: String? = null,
    val url: String,
    val host: String? = null,
    val headers: List<String> = emptyList(),
    val statusCode: Int = 200,
    val responseBody: String? = null,
    val times: Int? = null,
)
