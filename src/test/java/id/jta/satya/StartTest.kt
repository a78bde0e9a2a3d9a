/*
 * Robolectric cases for what the app does at launch before any pairing. PlaceholderTest launches
 * MainActivity on its own and checks that the secure placeholder stays until the first draw, after
 * which the control screen appears. The other three classes build on Exam and use `prepare` to
 * seed state before the launch. StartTest seeds an ACTIVE session and an orphan capture file.
 * LabProfileTest ships a profile with lab set. SiteChangeTest leaves another site's session,
 * queued upload, capture file and cookie. Each case then asserts what the first screen shows and
 * which local data survives.
 */
package id.jta.satya

import android.view.WindowManager
import android.webkit.CookieManager
import id.jta.satya.stub.AndroidKeyStoreStandIn
import id.jta.satya.stub.SatyaHost
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaceholderTest {
    @Test
    fun bootstrapWaitsForTheFirstDrawOfTheSecurePlaceholder() {
        // The key-store class must be installed before the activity starts, as in ClientTest.
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<android.view.View>(android.R.id.content)
        // A second of running without a draw leaves only the placeholder text.
        SatyaHost.run(1_000)
        assertEquals(listOf("Menyiapkan SATYA…"), SatyaHost.texts(content))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The first draw is what lets bootstrap go on; afterwards more than one text appears
        // within 15 seconds.
        activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        assertTrue(SatyaHost.run(15_000) { SatyaHost.texts(content).size > 1 })
    }
}

class StartTest : Exam() {
    private val orphan by lazy { File(RuntimeEnvironment.getApplication().noBackupFilesDir, "capture/orphan.png") }

    override fun prepare() {
        SessionStore(RuntimeEnvironment.getApplication()).apply {
            put("site_id", servers.profile.siteId)
            // Seeds session 9 as ACTIVE for this site, so the launch finds an exam in progress.
            adopt(JSONObject().put("session_id", 9).put("generation", 1).put("state", "ACTIVE"))
            close()
        }
        orphan.parentFile!!.mkdirs()
        // A capture file with no queue entry, which the launch must delete.
        orphan.writeText("left over")
    }

    @Test
    fun startHoldsTheStoredSessionAndShowsTheControlScreen() {
        val lines = SatyaHost.texts(activity.window.decorView)
        // The first text's first line shows version, build number and state. The stored ACTIVE
        // session comes back as HELD.
        assertEquals("SATYA 0.3.0-pilot-candidate (27)  — HELD", lines[0].lines()[0])
        // The second line is the key as four groups of four lower-case hex digits.
        assertTrue(lines[0].lines()[1].matches(Regex("Key [0-9a-f]{4} [0-9a-f]{4} [0-9a-f]{4} [0-9a-f]{4}")))
        assertTrue(lines.containsAll(listOf("DND", "Pin", "Hubungkan", "Mulai", "Login / sesi berikutnya", "Capture konten")))
        assertTrue(screen().contains("Session ditahan."))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Re-entry queues exactly one control message, with reason process_reentry.
        assertEquals("process_reentry", store.pendingControl().single().getJSONObject("body").getString("reason"))
        assertFalse(orphan.exists())
    }
}

class LabProfileTest : Exam() {
    /**
     * Setting lab in the profile makes the app show only the configuration error screen.
     */
    override fun prepare() = site { put("lab", true) }

    @Test
    fun labProfileIsRefusedWithTheErrorScreen() {
        assertEquals("Konfigurasi situs atau key perangkat belum valid. Hubungi operator SATYA.", screen())
    }
}

class SiteChangeTest : Exam() {
    private val capture by lazy { File(RuntimeEnvironment.getApplication().noBackupFilesDir, "capture/old.png") }

    override fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        SessionStore(app).apply {
            // The stored site id differs from the packaged profile's, which triggers the reset.
            put("site_id", "sekolah-lain")
            adopt(JSONObject().put("session_id", 3).put("generation", 1).put("state", "PREFLIGHT"))
            // A queued upload that points at a capture file of the old site.
            queue("old", 1, 3, 1, "exam_viewport_png", JSONObject().put("payload", "p").put("signature", "s"), capture.path, 9)
            close()
        }
        capture.parentFile!!.mkdirs()
        capture.writeText("old site")
        CookieManager.getInstance().setCookie(servers.profile.moodleOrigin, "MoodleSession=old")
    }

    @Test
    fun anotherSitesDataIsDeleted() {
        // The reset is announced, the new site id is stored, and the context, queue, capture file
        // and Moodle cookie are all gone.
        assertTrue(screen().contains("Profil situs berubah. Data lokal situs sebelumnya sudah dihapus; login dan pairing ulang."))
        assertEquals(servers.profile.siteId, store.get("site_id"))
        assertNull(store.context())
        assertEquals(0L, store.uploadCount())
        assertFalse(capture.exists())
        assertNull(CookieManager.getInstance().getCookie(servers.profile.moodleOrigin))
    }
}
