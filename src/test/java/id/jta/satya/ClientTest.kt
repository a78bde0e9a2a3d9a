/*
 * Tests PilotClient against a Moodle whose replies each case scripts through `answer`, while
 * `paths` records every requested path in order. The fixture loads the site profile and installs
 * the key-store class before it builds DeviceIdentity, then hands both to the client with a
 * SessionStore. `reply` builds a signed reply that echoes the request's request_id and seq and
 * matches the context's session 5 and generation 2. A case changes one field of that reply to see
 * which check the client enforces. The clock case signs time replies that either echo the request
 * nonce or carry another one.
 */
package id.jta.satya

import id.jta.satya.stub.AndroidKeyStoreStandIn
import id.jta.satya.stub.Response
import id.jta.satya.stub.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A Moodle that answers as each case scripts it. */
class Scripted(profile: SiteProfile) : StandInServer(profile.moodleOrigin, "moodle-private.pem") {
    /**
     * Each path is appended after its answer is built, so `last()` is the endpoint the client
     * called most recently.
     */
    val paths = mutableListOf<String>()
    /**
     * The default reply is an empty JSON object; each case replaces it before calling the client.
     */
    var answer: (String, JSONObject) -> Response = { _, _ -> json(JSONObject()) }
    /**
     * An empty body is parsed as "{}", so requests that send no body still reach `answer` with a
     * JSONObject.
     */
    override fun route(method: String, path: String, query: Map<String, String>, cookie: String?, body: String) =
        answer(path, JSONObject(body.ifEmpty { "{}" })).also { paths += path }
}

@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val profile = SiteProfile.load(app)
    /**
     * `let` makes install() run before DeviceIdentity is constructed, inside one initializer.
     */
    private val identity = AndroidKeyStoreStandIn.install().let { DeviceIdentity(profile.siteId) }
    private val client = PilotClient(profile, identity, SessionStore(app))
    private val moodle = Scripted(profile)
    /**
     * Every request in these cases is made in this context, and reply() echoes the same session
     * and generation.
     */
    private val context = JSONObject().put("session_id", 5).put("generation", 2)
    /**
     * Epoch seconds, the unit of server_time, valid_until and expires_at.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Shuts the scripted server down after each case.
     */
    @After
    fun close() = moodle.close()

    /** A signed device.php reply, altered by `change`. */
    private fun reply(change: JSONObject.() -> Unit = {}) { moodle.answer = { _, body ->
        val request = StandInServer.payload(body)
        StandInServer.json(moodle.sign(JSONObject().put("site_id", profile.siteId).put("session_id", 5).put("generation", 2)
            .put("device_hash", identity.fingerprint).put("request_id", request.getString("request_id"))
            .put("request_seq", request.getLong("seq")).put("server_time", now).put("valid_until", now + 30).apply(change)))
    } }

    @Test
    fun requestChecksTheEchoAndValidity() {
        // The unaltered reply is accepted, and its server_time comes back to the caller.
        reply()
        assertEquals(now, client.request(context, "status").getLong("server_time"))
        // Each reply from here on changes one field of the accepted baseline, so each assertThrows
        // isolates one check. This one is an echoed request id that differs from the one sent.
        reply { put("request_id", "other") }
        assertThrows(IllegalArgumentException::class.java) { client.request(context, "status") }
        // A request_seq of 1 that does not equal the seq the request carried.
        reply { put("request_seq", 1) }
        assertThrows(IllegalArgumentException::class.java) { client.request(context, "status") }
        // A valid_until of 60 seconds ahead is refused, where the baseline's 30 seconds passes.
        reply { put("valid_until", now + 60) }
        assertThrows(IllegalArgumentException::class.java) { client.request(context, "status") }
        // A generation of 3 against the context's 2.
        reply { put("generation", 3) }
        assertThrows(IllegalArgumentException::class.java) { client.request(context, "status") }
    }

    @Test
    fun httpFailures() {
        // The error reason is 100 characters long and is expected back cut to its first 80,
        // alongside status 401.
        moodle.answer = { _, _ -> Response(401, "{\"error\":\"${"r".repeat(100)}\"}") }
        val unauthorised = assertThrows(HttpFailure::class.java) { client.http(profile.moodleOrigin, "/local/satya/api.php") }
        assertEquals(401 to "r".repeat(80), unauthorised.status to unauthorised.reason)
        // A 401 from the API must not make the client query time.php, as the next assertion checks
        // over every path so far.
        assertThrows(HttpFailure::class.java) { client.request(context, "status") }
        assertTrue(moodle.paths.none { it.endsWith("time.php") })
        // Only a 403 carrying clock_skew sends the client to time.php. It still throws with status
        // 403.
        moodle.answer = { _, _ -> Response(403, "{\"error\":\"clock_skew\"}") }
        assertEquals(403, assertThrows(HttpFailure::class.java) { client.request(context, "status") }.status)
        assertTrue(moodle.paths.last().endsWith("/local/satya/time.php"))
        // The body is plain text, so the reason falls back to "http_rejected", and the Retry-After
        // header of 7 becomes retryAfterSeconds.
        moodle.answer = { _, _ -> Response(503, "busy", "text/plain", mapOf("Retry-After" to "7")) }
        val busy = assertThrows(HttpFailure::class.java) { client.request(context, "status") }
        assertEquals(Triple(503, "http_rejected", 7), Triple(busy.status, busy.reason, busy.retryAfterSeconds))
        // 256 × 1024 = 262,144 characters of 'x' plus the JSON wrapping. A 200 reply this long is
        // refused with IllegalArgumentException.
        moodle.answer = { _, _ -> Response(200, "{\"a\":\"${"x".repeat(256 * 1024)}\"}") }
        assertThrows(IllegalArgumentException::class.java) { client.request(context, "status") }
    }

    @Test
    fun clockRefreshBindsTheNonceAndFlagsAJump() {
        // The reply echoes the nonce the client sent and sets the server's time 300 seconds ahead,
        // with a 10-second expiry.
        moodle.answer = { _, body -> StandInServer.json(moodle.sign(JSONObject().put("site_id", profile.siteId).put("aud", "satya-device-clock")
            .put("nonce", body.getString("nonce")).put("server_time", now + 300).put("expires_at", now + 310))) }
        client.refreshClock()
        assertTrue(client.clockJump)
        // The ranges allow for seconds passing during the case; a skew of 300 seconds sets
        // clockJump.
        assertTrue(client.clockDeltaSeconds in 298..302)
        assertTrue(client.now() - now in 299..302)
        // Resets the flag, so the next reply shows that a rejected clock reply does not set it
        // again.
        client.clearClockJump()
        // A nonce other than the one sent must throw and leave clockDeltaSeconds' jump flag unset.
        moodle.answer = { _, _ -> StandInServer.json(moodle.sign(JSONObject().put("site_id", profile.siteId).put("aud", "satya-device-clock")
            .put("nonce", "other").put("server_time", now).put("expires_at", now + 10))) }
        assertThrows(IllegalArgumentException::class.java) { client.refreshClock() }
        assertEquals(false, client.clockJump)
    }
}
