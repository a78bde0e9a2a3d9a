/*
 * Maps the API level and request state to an overlay capability, and activity-stop conditions to a
 * reason string.
 */
package id.jta.satya

object DevicePolicy {
    fun overlay(api: Int, requested: Boolean) = when {
        api < 31 -> OverlayCapability.UNAVAILABLE
        requested -> OverlayCapability.REQUESTED
        else -> OverlayCapability.FAILED
    }
    /**
     * A configuration change gives null. Otherwise screen_off takes precedence over background.
     */
    fun stopReason(changingConfiguration: Boolean, interactive: Boolean) =
        if (changingConfiguration) null else if (!interactive) "screen_off" else "background"
}
