/*
 * Holds device-state checks and derives two yes/no results and the first failing requirement.
 */
package id.jta.satya

data class Readiness(
  val pinned: Boolean,
  val focused: Boolean,
  val multiWindow: Boolean,
  val dnd: Boolean,
  val overlay: Boolean,
  val requireOverlay: Boolean = true,
  val requireCamera: Boolean = false,
  val cameraReady: Boolean = false,
) {
  // Every requirement, focus included, must hold.
  val ready: Boolean
    get() = pinned && focused && !multiWindow && dnd &&
      (overlay || !requireOverlay) && (!requireCamera || cameraReady)

  // Same as ready, but without the focus requirement.
  val resumable: Boolean
    get() = pinned && !multiWindow && dnd && (overlay || !requireOverlay) && (!requireCamera || cameraReady)

  /**
   * Checks run in a fixed order and the first one that fails wins. Focus is never reported, so a
   * state failing only on focus gives null.
   */
  fun blocker(): Blocker? = when {
    !pinned -> Blocker.PINNING
    requireCamera && !cameraReady -> Blocker.CAMERA
    !dnd -> Blocker.DND
    multiWindow -> Blocker.MULTI_WINDOW
    requireOverlay && !overlay -> Blocker.OVERLAY
    else -> null
  }
}
