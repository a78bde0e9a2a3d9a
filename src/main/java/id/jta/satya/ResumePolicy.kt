package id.jta.satya

// ACTIVATE only when the gate is set, the exam is held, the hold was sent in
// the current epoch and the device is ready; a held exam otherwise has its
// hold reasserted.
object ResumePolicy {
  fun decide(gate: Boolean, state: ExamState, sentEpoch: Long, currentEpoch: Long, ready: Boolean): ResumeDecision {
    if (!gate || state != ExamState.HELD) return ResumeDecision.KEEP
    // A hold sent in an earlier epoch is reasserted even when the device is ready.
    return if (sentEpoch == currentEpoch && ready) ResumeDecision.ACTIVATE else ResumeDecision.REASSERT_HOLD
  }
}
