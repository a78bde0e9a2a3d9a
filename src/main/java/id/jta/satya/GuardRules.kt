/*
 * Pure transition checks: admit needs PREFLIGHT and resume needs HELD, each also needing
 * readiness; signal moves an ACTIVE exam to HELD for listed reasons.
 */
package id.jta.satya

object GuardRules {
    fun admit(state: ExamState, readiness: Readiness): Boolean = state == ExamState.PREFLIGHT && readiness.ready
    fun resume(state: ExamState, readiness: Readiness): Boolean = state == ExamState.HELD && readiness.ready
    fun signal(state: ExamState, reason: String): ExamState =
        when {
            // Any other state, or an unlisted reason, is returned unchanged.
            state == ExamState.ACTIVE && reason in setOf("pinning_lost", "background", "screen_off", "multi_window", "", "process_reentry", "operator_capture_stop", "journal_full") ->
                ExamState.HELD
            else -> state
        }
}
