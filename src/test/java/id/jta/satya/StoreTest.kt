/*
 * Checks SessionStore, SiteProfile and DeviceIdentity under Robolectric. Session contexts are bare
 * JSON from context(), so adopt, hold and queue run without a server. Signed payloads come from
 * StandInServer with the PEM keys under stubs, and device keys come from AndroidKeyStoreStandIn.
 * JUnit gives each test a new StoreTest and store, but the steps inside one test build on each
 * other.
 */
package id.jta.satya

import id.jta.satya.stub.AndroidKeyStoreStandIn
import id.jta.satya.stub.StandInServer
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Signs like the Moodle plugin, with the stand-in's key. */
fun moodleSigned(payload: String) = StandInServer.sign(JSONObject(payload), StandInServer.privateKey(File("stubs/moodle-private.pem")))

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = SessionStore(app)
    private fun context(sid: Long, generation: Long, state: String) = JSONObject().put("session_id", sid).put("generation", generation).put("state", state)
    private val envelope = JSONObject().put("payload", "p").put("signature", "s")

    @Test
    fun adoptKeepsStateForTheSameSessionAndNeedsANewerGeneration() {
        store.adopt(context(1, 1, "ACTIVE"))
        assertEquals(ExamState.ACTIVE, store.state())
        // Re-adopting session 1 at generation 1 keeps the local HELD state but still takes new
        // fields such as pairing.
        store.transition(ExamState.HELD)
        store.adopt(context(1, 1, "ACTIVE").put("pairing", "APPROVED"))
        assertEquals(ExamState.HELD, store.state())
        assertEquals("APPROVED", store.context()!!.getString("pairing"))
        // Session 2 at the same generation 1 is refused, and the stored context stays on session
        // 1.
        assertThrows(IllegalArgumentException::class.java) { store.adopt(context(2, 1, "PREFLIGHT")) }
        assertEquals(1L, store.context()!!.getLong("session_id"))
        store.adopt(context(2, 2, "PREFLIGHT"))
        assertEquals(ExamState.PREFLIGHT, store.state())
        // Generation 1 is below the stored 2 yet is accepted; the test shows this only for a
        // RELEASED context.
        store.adopt(context(3, 1, "RELEASED"))
        assertEquals(ExamState.RELEASED, store.state())
    }

    @Test
    fun holdRecordsEventsOnlyFromActiveOrForced() {
        store.hold("no_context")
        assertTrue(store.pendingControl().isEmpty())
        store.adopt(context(4, 2, "PREFLIGHT"))
        store.hold("preflight")
        assertTrue(store.pendingControl().isEmpty())
        store.transition(ExamState.ACTIVE)
        // From ACTIVE, the first hold records an event and moves to HELD. A plain hold while HELD
        // records nothing, but force records again.
        store.hold("first")
        store.hold("ignored")
        store.hold("forced", force = true)
        val events = store.pendingControl()
        assertEquals(ExamState.HELD, store.state())
        assertEquals(listOf("first", "forced"), events.map { it.getJSONObject("body").getString("reason") })
        // Each event's id is copied into its body as event_id, and its session id (4) comes from
        // the adopted context.
        assertEquals(events[0].getString("id"), events[0].getJSONObject("body").getString("event_id"))
        assertEquals(4L, events[0].getLong("session_id"))
        store.ackControl(events[0].getString("id"))
        assertEquals(1, store.pendingControl().size)
        // Counters are kept per name and rise by one per call: "a" gives 1 then 2, and "b" starts
        // again at 1.
        assertEquals(listOf(1L, 2L, 1L), listOf(store.counter("a"), store.counter("a"), store.counter("b")))
    }

    @Test
    fun queueCapsQuarantineAndAck() {
        // A 20 MiB capture (20,971,520 bytes) fills the queued-bytes cap, so a further upload of
        // even 1 byte is refused.
        store.queue("big", 1, 1, 1, "exam_viewport_png", envelope, "/x.png", 20 * 1024 * 1024)
        assertThrows(IllegalArgumentException::class.java) { store.queue("over", 2, 1, 1, "telemetry", envelope, "", 1) }
        assertThrows(Exception::class.java) { store.queue("big", 3, 1, 1, "telemetry", envelope, "", 0) }
        // Quarantine takes a known id out of the upload count; an unknown id changes nothing.
        store.quarantine("big", "r".repeat(100), 7)
        store.quarantine("unknown", "x", 7)
        assertEquals(0L, store.uploadCount())
        assertEquals(1L, store.quarantineCount())
        // Quarantined rows still count toward queued bytes and upload paths until acked.
        assertEquals(20L * 1024 * 1024, store.queuedBytes())
        assertEquals(setOf("/x.png"), store.uploadPaths())
        store.ackUpload("big")
        assertEquals(0L, store.queuedBytes())
        // With "big" acked, 2000 empty telemetry rows fit and the 2001st is refused.
        repeat(2000) { store.queue("t$it", it.toLong(), 1, 1, "telemetry", envelope, "", 0) }
        assertThrows(IllegalArgumentException::class.java) { store.queue("t2000", 2000, 1, 1, "telemetry", envelope, "", 0) }
        // pendingUploads hands back only 4 of the 2000 queued rows.
        assertEquals(4, store.pendingUploads().size)
    }

    @Test
    fun inspectReadsWithoutCreating() {
        // With this store closed and nothing written, inspect reports no site id and no queue, and
        // creates no database file.
        store.close()
        assertEquals(null to false, SessionStore.inspect(app))
        assertFalse(app.getDatabasePath(SessionStore.NAME).exists())
        // inspect returns the stored site_id and whether any upload is queued.
        SessionStore(app).apply { put("site_id", "s") }.close()
        assertEquals("s" to false, SessionStore.inspect(app))
        SessionStore(app).apply { queue("q", 1, 1, 1, "telemetry", envelope, "", 0) }.close()
        assertEquals("s" to true, SessionStore.inspect(app))
    }

    @Test
    fun siteProfileLoad() {
        site { put("moodle_origin", "https://localhost:18443/") }
        assertEquals("https://localhost:18443", SiteProfile.load(app).moodleOrigin)
        // An http hub_origin, and then lab set to true, each make load throw.
        site { put("hub_origin", "http://localhost:18444") }
        assertThrows(IllegalArgumentException::class.java) { SiteProfile.load(app) }
        site { put("lab", true) }
        assertThrows(IllegalArgumentException::class.java) { SiteProfile.load(app) }
    }

    @Test
    fun deviceIdentityKeepsOneNonExportableKeyPerSite() {
        AndroidKeyStoreStandIn.install()
        val identity = DeviceIdentity("site-a")
        // The same site id gives the same fingerprint, so its key is reused; another site gets
        // another key.
        assertEquals(identity.fingerprint, DeviceIdentity("site-a").fingerprint)
        assertFalse(identity.fingerprint == DeviceIdentity("site-b").fingerprint)
        val signed = identity.envelope(JSONObject().put("n", 1))
        // publicDer is Base64 DER: the envelope opens with it under SHA256withECDSA, and its hash
        // is the fingerprint.
        val der = Base64.getDecoder().decode(identity.publicDer)
        assertEquals(1, StandInServer.open(signed, StandInServer.publicKey("EC", der), "SHA256withECDSA")!!.getInt("n"))
        assertEquals(DeviceIdentity.hash(der), identity.fingerprint)
    }

    @Test
    fun verifyChecksSignatureAndSize() {
        // moodleSigned uses stubs/moodle-private.pem, so the profile's Moodle key must be its
        // public half.
        val key = SiteProfile.load(app).moodleKey
        assertEquals(1, DeviceIdentity.verify(moodleSigned("{\"a\":1}"), key).getInt("a"))
        val forged = moodleSigned("{\"a\":1}").put("payload", StandInServer.url64("{\"a\":2}".toByteArray()))
        assertThrows(IllegalArgumentException::class.java) { DeviceIdentity.verify(forged, key) }
        // A payload over 128 KiB is refused with a message lacking "Unverified".
        val big = "{\"a\":\"${"x".repeat(128 * 1024)}\"}"
        val error = assertThrows(IllegalArgumentException::class.java) { DeviceIdentity.verify(moodleSigned(big), key) }
        assertNull(error.message?.takeIf { it.contains("Unverified") })
        assertThrows(Exception::class.java) { DeviceIdentity.verify(moodleSigned("{}"), SiteProfile.load(app).hubKey) }
    }
}
