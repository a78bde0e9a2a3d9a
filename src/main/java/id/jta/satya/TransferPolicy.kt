/*
 * Stateless rules that decide when exam data is collected or polled, whether a failed upload is
 * retried or quarantined, and how long to wait first. For example, attempt 3 waits 2000 shl 3 = 16
 * s, which rises to 30 s if the server asks for 30. Attempts past 5 stay at 60 s.
 */
package id.jta.satya

object TransferPolicy {
    fun collect(state: ExamState) = state == ExamState.ACTIVE || state == ExamState.HELD

    /**
     * Polling stops at release unless a command newer than the last acknowledged one is pending.
     */
    fun poll(state: ExamState, command: Long, ack: Long) =
        state != ExamState.RELEASED || command > ack

    /**
     * Only these status and reason pairs quarantine; any other failure is retried.
     */
    fun disposition(status: Int, reason: String) = when {
        status == 403 && reason in setOf("upload_denied", "released_capture") -> UploadDisposition.QUARANTINE
        status == 409 && reason == "idempotency_conflict" -> UploadDisposition.QUARANTINE
        status == 400 && reason == "invalid_json" -> UploadDisposition.QUARANTINE
        else -> UploadDisposition.RETRY
    }

    // Exponential backoff capped at 60 s, but never shorter than the server's retry-after (capped at 60 s).
    fun delayMillis(attempt: Int, retryAfterSeconds: Int = 0) =
        maxOf((2_000L shl attempt.coerceIn(0, 5)).coerceAtMost(60_000L), retryAfterSeconds.coerceIn(0, 60) * 1_000L)
}
