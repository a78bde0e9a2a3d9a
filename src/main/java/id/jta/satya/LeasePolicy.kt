/*
 * Deadlines clamp the lease to 1–45 seconds (90 gives now + 45000 ms); an active lease expires at
 * its deadline or when the deadline is not positive.
 */
package id.jta.satya

object LeasePolicy {
    fun deadline(now: Long, seconds: Int): Long = now + (seconds.coerceIn(1, 45) * 1_000L)
    fun expired(active: Boolean, deadline: Long, now: Long): Boolean = active && (deadline <= 0 || now >= deadline)
}
