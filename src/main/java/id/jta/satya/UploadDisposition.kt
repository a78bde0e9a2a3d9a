/*
 * Outcome for a failed upload: try again later, or set aside.
 */
package id.jta.satya

enum class UploadDisposition { RETRY, QUARANTINE }
