/*
 * An IOException carrying HTTP status, reason and retry-after seconds, which default to 0.
 */
package id.jta.satya

import java.io.IOException

class HttpFailure(val status: Int, val reason: String, val retryAfterSeconds: Int = 0) : IOException("HTTP ${status}: $reason")
