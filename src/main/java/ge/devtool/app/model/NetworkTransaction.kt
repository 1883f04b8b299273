/*
 * One logged HTTP exchange. mockId names the rule a pass-through matched, and the run and flow
 * fields carry the run context that was current when it was logged.
 */
package ge.devtool.app.model

import kotlinx.serialization.Serializable

@Serializable
data class NetworkTransaction(
    val id: String,
    val method: String,
    val url: String,
    // Milliseconds since the epoch.
    val timestamp: Long,
    val statusCode: Int? = null,
    val requestBody: String? = null,
    val responseBody: String? = null,
    val mockId: String? = null,
    val runId: String? = null,
    val pipelineId: String? = null,
    val flowId: String? = null,
    val flowName: String? = null,
    val stepIndex: Int? = null,
)
