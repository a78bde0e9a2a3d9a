/*
 * Lists five conditions, such as pinning or camera, treated as blockers.
 */
package id.jta.satya

enum class Blocker { PINNING, CAMERA, DND, MULTI_WINDOW, OVERLAY }
