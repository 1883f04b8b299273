/*
 * Holds one process-wide run context and stamps it onto network transactions that lack a run id.
 */
package app.relay

import ge.devtool.app.model.NetworkTransaction
import java.util.concurrent.atomic.AtomicReference

object RunContextHolder {

    data class RunContext(
        val runId: String,
        val pipelineId: String?,
        val flowId: String?,
        val flowName: String?,
        val stepIndex: Int?,
    )

    private val current = AtomicReference<RunContext?>(null)

    fun setCurrent(context: RunContext?) {
        current.set(context)
    }

    fun clearCurrent() {
        current.set(null)
    }

    fun attachContext(transaction: NetworkTransaction): NetworkTransaction {
        // Transactions already tagged keep their own run fields, and with no current context the
        // input is returned unchanged.
        if (transaction.runId != null) return transaction
        val context = current.get() ?: return transaction
        // copy leaves the original untouched; all five fields are overwritten, including nulls.
        return transaction.copy(
            runId = context.runId,
            pipelineId = context.pipelineId,
            flowId = context.flowId,
            flowName = context.flowName,
            stepIndex = context.stepIndex,
        )
    }
}
