/*
 * Plain JUnit tests of the app's pure decision helpers, run without Robolectric. They cover origin
 * and route rules, site profile and site binding checks, readiness blockers, resume choices,
 * upload disposition and back-off, and lease and device rules. Each assertion pins one input
 * combination to its expected outcome, so a helper can be changed only if these cases are kept or
 * deliberately updated.
 */
package id.jta.satya

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A non-default port, so port matching is tested below.
     */
    private val origin = "https://localhost:8443"
    private val routes = OriginPolicy(origin)

    @Test
    fun originPolicy() {
        // The plugin index page is allowed with the flag false. Attempt pages are allowed only
        // with the flag true.
        assertTrue(routes.navigation("$origin/local/satya/index.php", false))
        assertFalse(routes.navigation("$origin/mod/quiz/attempt.php?attempt=5", false))
        assertTrue(routes.navigation("$origin/mod/quiz/attempt.php?attempt=5", true))
        // Capture is allowed only for attempt.php whose attempt parameter equals the given id,
        // here 5.
        assertTrue(routes.capture("$origin/mod/quiz/attempt.php?attempt=5&cmid=3", 5))
        assertFalse(routes.capture("$origin/mod/quiz/attempt.php?cmid=3&attempt=6", 5))
        assertFalse(routes.capture("$origin/mod/quiz/view.php?attempt=5", 5))
        // Attempt id 0 is refused even when it matches.
        assertFalse(routes.capture("$origin/mod/quiz/attempt.php?attempt=0", 0))
        // The admin path is refused in both calls; theme and AJAX resources are allowed with both
        // flags false.
        assertFalse(routes.resource("$origin/admin/index.php", false, true))
        assertTrue(routes.resource("$origin/theme/boost/style.css", false, false))
        assertTrue(routes.resource("$origin/lib/ajax/service.php", false, false))
        assertFalse(routes.resource("$origin/admin/index.php", true, true))
        // A path holding a dot segment is not same-origin, even though it starts with the origin.
        assertFalse(routes.sameOrigin("$origin/lib/../x"))
        // Each case is refused: another scheme, a missing port, user info, encoded dots, an
        // encoded NUL, a dot segment, and unparsable text.
        listOf("http://localhost:8443/", "https://localhost/", "https://user@localhost:8443/", "https://localhost:8443/%2e%2e/b",
            "https://localhost:8443/a%00", "https://localhost:8443/./login/index.php", "not a url").forEach { assertFalse(it, routes.sameOrigin(it)) }
        assertTrue(routes.sameOrigin("$origin/login/index.php"))
        // The host is compared without regard to case, and :443 equals the default https port.
        assertTrue(OriginPolicy("https://moodle.example").sameOrigin("https://MOODLE.example:443/login/index.php"))
    }

    @Test
    fun validOrigin() {
        assertTrue(SiteProfile.validOrigin("https://moodle.example"))
        assertTrue(SiteProfile.validOrigin("https://moodle.example/"))
        // Only a bare https origin passes, optionally with a trailing slash. A path, user info,
        // query, fragment, empty host or garbage is refused.
        listOf("http://moodle.example", "https://moodle.example/moodle", "https://u@moodle.example", "https://moodle.example?a=1",
            "https://moodle.example#x", "https:///x", "::").forEach { assertFalse(it, SiteProfile.validOrigin(it)) }
    }

    @Test
    fun siteBinding() {
        // The same stored site id keeps the data. No stored id and false stamps the id. No id with
        // true, or a different id, resets.
        assertEquals(SiteBinding.Action.KEEP, SiteBinding.decide("a", true, "a"))
        assertEquals(SiteBinding.Action.STAMP, SiteBinding.decide(null, false, "a"))
        assertEquals(SiteBinding.Action.RESET, SiteBinding.decide(null, true, "a"))
        assertEquals(SiteBinding.Action.RESET, SiteBinding.decide("b", false, "a"))
    }

    @Test
    fun readinessBlockerOrderAndFocus() {
        // A fully ready state has no blocker.
        val ready = Readiness(pinned = true, focused = true, multiWindow = false, dnd = true, overlay = true, requireCamera = true, cameraReady = true)
        assertTrue(ready.ready)
        assertNull(ready.blocker())
        // Pinning is reported first, even with multi-window, DND and overlay also failing.
        assertEquals(Blocker.PINNING, Readiness(false, true, true, false, false, requireCamera = true).blocker())
        // The order runs PINNING, CAMERA, DND, MULTI_WINDOW, OVERLAY. Each line fails one check
        // and a later one, and expects the earlier.
        assertEquals(Blocker.CAMERA, ready.copy(cameraReady = false, dnd = false).blocker())
        assertEquals(Blocker.DND, ready.copy(dnd = false, multiWindow = true).blocker())
        assertEquals(Blocker.MULTI_WINDOW, ready.copy(multiWindow = true, overlay = false).blocker())
        assertEquals(Blocker.OVERLAY, ready.copy(overlay = false).blocker())
        // When overlay and camera are not required, their failures do not block.
        assertTrue(ready.copy(overlay = false, requireOverlay = false, requireCamera = false, cameraReady = false).ready)
        // Lost focus makes the state not ready but still resumable, with no blocker to name.
        val unfocused = ready.copy(focused = false)
        assertFalse(unfocused.ready)
        assertTrue(unfocused.resumable)
        assertNull(unfocused.blocker())
    }

    @Test
    fun resumePolicy() {
        // With the first flag false, HELD is kept; an already ACTIVE state is also kept.
        assertEquals(ResumeDecision.KEEP, ResumePolicy.decide(false, ExamState.HELD, 1, 1, true))
        assertEquals(ResumeDecision.KEEP, ResumePolicy.decide(true, ExamState.ACTIVE, 1, 1, true))
        assertEquals(ResumeDecision.ACTIVATE, ResumePolicy.decide(true, ExamState.HELD, 1, 1, true))
        // Mismatched numbers (1 vs 2) or a false last flag reassert the hold instead of
        // activating.
        assertEquals(ResumeDecision.REASSERT_HOLD, ResumePolicy.decide(true, ExamState.HELD, 1, 2, true))
        assertEquals(ResumeDecision.REASSERT_HOLD, ResumePolicy.decide(true, ExamState.HELD, 1, 1, false))
    }

    @Test
    fun transferPolicy() {
        // Only specific status and reason pairs quarantine. The same reason under another status
        // retries.
        assertEquals(UploadDisposition.QUARANTINE, TransferPolicy.disposition(403, "upload_denied"))
        assertEquals(UploadDisposition.QUARANTINE, TransferPolicy.disposition(403, "released_capture"))
        assertEquals(UploadDisposition.QUARANTINE, TransferPolicy.disposition(409, "idempotency_conflict"))
        assertEquals(UploadDisposition.QUARANTINE, TransferPolicy.disposition(400, "invalid_json"))
        assertEquals(UploadDisposition.RETRY, TransferPolicy.disposition(403, "idempotency_conflict"))
        assertEquals(UploadDisposition.RETRY, TransferPolicy.disposition(500, "upload_denied"))
        // The delay doubles from 2,000 ms: attempt 2 gives 8,000 ms, and attempt 9 would give
        // 1,024,000 ms but is capped at 60,000 ms.
        assertEquals(2_000L, TransferPolicy.delayMillis(0))
        assertEquals(8_000L, TransferPolicy.delayMillis(2))
        assertEquals(60_000L, TransferPolicy.delayMillis(9))
        // A server retry hint of 30 s gives 30,000 ms. A hint of 600 s is capped at 60,000 ms.
        assertEquals(30_000L, TransferPolicy.delayMillis(0, 30))
        assertEquals(60_000L, TransferPolicy.delayMillis(0, 600))
        // Collection runs while HELD but not in PREFLIGHT.
        assertTrue(TransferPolicy.collect(ExamState.HELD))
        assertFalse(TransferPolicy.collect(ExamState.PREFLIGHT))
        // After release, polling continues only while the first count exceeds the second: 3 vs 2
        // polls, 2 vs 2 stops.
        assertFalse(TransferPolicy.poll(ExamState.RELEASED, 2, 2))
        assertTrue(TransferPolicy.poll(ExamState.RELEASED, 3, 2))
    }

    @Test
    fun leaseAndDevicePolicy() {
        // 0 seconds gives 1,000 ms; 90 seconds gives 45,000 ms, half the interval.
        assertEquals(1_000L, LeasePolicy.deadline(0, 0))
        assertEquals(45_000L, LeasePolicy.deadline(0, 90))
        // With the flag true, expiry holds when the second number does not exceed the third (0 vs
        // 1, 5 vs 5) and fails at 6 vs 5. With the flag false it never expires.
        assertTrue(LeasePolicy.expired(true, 0, 1))
        assertTrue(LeasePolicy.expired(true, 5, 5))
        assertFalse(LeasePolicy.expired(true, 6, 5))
        assertFalse(LeasePolicy.expired(false, 0, 5))
        // Overlay is unavailable at SDK level 30, requested at 31 when true, and failed when
        // false.
        assertEquals(OverlayCapability.UNAVAILABLE, DevicePolicy.overlay(30, true))
        assertEquals(OverlayCapability.REQUESTED, DevicePolicy.overlay(31, true))
        assertEquals(OverlayCapability.FAILED, DevicePolicy.overlay(34, false))
        // No stop reason is given for the first flag true. Otherwise the second flag picks
        // background over screen_off.
        assertNull(DevicePolicy.stopReason(true, false))
        assertEquals("screen_off", DevicePolicy.stopReason(false, false))
        assertEquals("background", DevicePolicy.stopReason(false, true))
    }
}
