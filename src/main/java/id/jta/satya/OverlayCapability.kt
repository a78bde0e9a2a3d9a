/*
 * The three outcomes of requesting overlay capability: requested, unavailable or failed.
 */
package id.jta.satya

enum class OverlayCapability { REQUESTED, UNAVAILABLE, FAILED }
