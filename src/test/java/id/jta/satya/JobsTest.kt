/*
 * End-to-end cases on top of Exam that check how the app routes WebView traffic, pairs, starts,
 * holds, resumes and releases a session, and how it queues captures, photos and telemetry for the
 * hub. Most cases first reach a state with paired() or active(). They then change one input: an
 * operator action, pinning, focus, permissions, policy or the clock. Then they wait for the app
 * and the servers to agree. `records` reads the hub's stored records by payload kind, which is how
 * captures and telemetry are confirmed to have arrived. The WebViewClient is called directly with
 * hand-built requests, so route decisions can be checked without loading pages.
 */
package id.jta.satya

import android.Manifest
import android.app.ActivityManager
import android.content.pm.PackageManager
import android.net.http.SslError
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.FrameLayout
import id.jta.satya.stub.SatyaHost
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class JobsTest : Exam() {
    private val origin get() = servers.profile.moodleOrigin
    /**
     * The client the app installed on its WebView, taken from the shadow.
     */
    private val client get() = shadowOf(web).webViewClient
    /**
     * Filters the hub's stored records by the `kind` field of their payload.
     */
    private fun records(kind: String) = servers.hub.read { servers.hub.records.values.filter { it.payload.getString("kind") == kind } }
    private fun hold() = tap("Hentikan / bantuan")

    private fun resume() {
        operator("resume")
        // Five one-second steps let the app's polling see the operator's resume command.
        pass(5)
        await { store.state() == ExamState.ACTIVE }
    }

    /**
     * A minimal GET request; only the URL and whether it targets the main frame vary.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loginAndRoutesFollowTheOriginPolicy() {
        // The login button always opens the plugin's index page at the configured origin.
        tap("Login / sesi berikutnya")
        assertEquals("$origin/local/satya/index.php", shadowOf(web).lastLoadedUrl)
        // false means the WebView may load the page itself. The login page is allowed before any
        // exam.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$origin/login/index.php", true)))
        // An attempt page is overridden before the exam is active, and so is the login path on a
        // foreign host.
        assertTrue(client.shouldOverrideUrlLoading(web, request("$origin/mod/quiz/attempt.php?attempt=1", true)))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/login/index.php", true)))
        // null lets the WebView fetch a theme stylesheet normally.
        assertNull(client.shouldInterceptRequest(web, request("$origin/theme/boost/style.css")))
        // Blocked routes are answered with a 403 and a fixed text body instead of being fetched.
        val blocked = client.shouldInterceptRequest(web, request("$origin/admin/index.php"))!!
        assertEquals(403, blocked.statusCode)
        assertEquals("SATYA route blocked", blocked.data.readBytes().decodeToString())
        active()
        // Once the session is ACTIVE, the same attempt navigation is no longer overridden.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$origin/mod/quiz/attempt.php?attempt=1", true)))
        var cancelled = false
        // An untrusted certificate must be cancelled, never proceeded. The case then expects a TLS
        // message on screen and a hold with reason tls_error.
        client.onReceivedSslError(web, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, origin))
        assertTrue(cancelled)
        // Runs the UI work the error posted to the main looper before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen().contains("TLS situs tidak valid"))
        held("tls_error")
    }

    @Test
    fun pairingStoresTheSignedContext() {
        login()
        tap("Hubungkan")
        await { screen().contains("Tunjukkan fingerprint ke pengawas untuk persetujuan.") }
        // Built from the site id alone, so it equals the key the app sent when pairing.
        val fingerprint = DeviceIdentity(servers.profile.siteId).fingerprint
        assertEquals(fingerprint, session.deviceHash)
        // Shows the first 16 characters in groups of four. For example "0123456789abcdef…" is
        // shown as "Key 0123 4567 89ab cdef".
        assertTrue(screen().contains("Key " + fingerprint.take(16).chunked(4).joinToString(" ")))
        assertEquals(session.id, store.context()!!.getLong("session_id"))
        // Until the operator approves, the stored context is marked PENDING.
        assertEquals("PENDING", store.context()!!.getString("pairing"))
    }

    @Test
    fun pairingRefusals() {
        // With no Moodle cookie set, pairing is refused locally.
        tap("Hubungkan")
        assertTrue(screen().contains("Login Moodle terlebih dahulu."))
        // An unrecognised session cookie makes the server refuse, and the app asks for a fresh
        // login.
        CookieManager.getInstance().setCookie(origin, "MoodleSession=expired")
        tap("Hubungkan")
        await { screen().contains("Login Moodle kedaluwarsa. Tekan Login / sesi berikutnya.") }
        login()
        // With non-numeric text in the field, no session may appear on the server within 500 ms.
        find(EditText::class.java)!!.setText("satu")
        tap("Hubungkan")
        SatyaHost.run(500)
        assertTrue(servers.moodle.read { servers.moodle.sessions.isEmpty() })
        find(EditText::class.java)!!.setText("1")
        active()
        // An ACTIVE device refuses a new pairing.
        tap("Hubungkan")
        assertTrue(screen().contains("Perangkat sudah aktif."))
        hold()
        // A HELD session refuses replacement even when a different number is entered.
        find(EditText::class.java)!!.setText("2")
        tap("Hubungkan")
        assertTrue(screen().contains("Session HELD tidak dapat diganti sendiri."))
    }

    @Test
    fun statusSyncAdoptsApprovalAndNoticeRevision() {
        login()
        tap("Hubungkan")
        await { screen().contains("Tunjukkan fingerprint") }
        operator("approve")
        // A finished page load is enough for the app to bring in the operator's approval.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        await { screen().contains("Pairing disetujui.") }
        // The tick is set before the policy changes, so the assertions that follow can see it
        // cleared.
        notice.isChecked = true
        policy("capture_enabled" to true, "capture_interval" to 90)
        pass(5)
        // The notice text changes to name the new 90-second interval, and the earlier tick is
        // dropped, so the student must accept the changed terms again.
        await { notice.text.contains("tiap 90 detik") }
        assertFalse(notice.isChecked)
    }

    @Test
    fun mulaiAdmitsOnlyAReadyTickedSession() {
        paired()
        pinned(); dnd()
        // Pinned and DND but without the ticked notice, so Mulai is refused with the readiness
        // message.
        tap("Mulai")
        assertTrue(screen().contains("Periksa pairing, pinning, DND"))
        SatyaHost.run(500)
        // After the refusal the server still has the session in PREFLIGHT.
        assertEquals("PREFLIGHT", session.state)
        notice.isChecked = true
        tap("Mulai")
        await { store.state() == ExamState.ACTIVE }
        assertTrue(session.admitted)
        // Starting reloads the plugin's index page, and the window keeps the screen on while the
        // exam runs.
        assertEquals("$origin/local/satya/index.php", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun holdsMaskTheExamAndReachTheServer() {
        active()
        // The hold button is reported as operator_capture_stop, both on the server and in hub
        // telemetry.
        hold()
        held("operator_capture_stop")
        assertTrue(screen().contains("Session ditahan."))
        // The WebView is hidden, not removed, while the session is held.
        assertEquals(View.INVISIBLE, web.visibility)
        await { records("telemetry").any { it.payload.getString("reason") == "operator_capture_stop" } }
        resume()
        pinned(false)
        // One second of monitoring is enough to notice lost pinning.
        pass(1)
        held("pinning_lost")
        pinned(); resume()
        // Pressing back during the exam holds it.
        activity.onBackPressedDispatcher.onBackPressed()
        held("back_pressed")
        resume()
        // Both the shadow flag and the callback are set, so the app sees multi-window either way
        // it checks.
        shadowOf(activity).setInMultiWindowMode(true)
        activity.onMultiWindowModeChanged(true, activity.resources.configuration)
        held("multi_window")
    }

    @Test
    fun operatorResumeNamesTheBlockerThenReenters() {
        active()
        hold()
        held("operator_capture_stop")
        // Unpinned when the resume arrives, so the app names the blocker instead of going ACTIVE.
        pinned(false)
        operator("resume")
        pass(5)
        await { screen().contains("Pengawas mengizinkan lanjut. Ketuk PIN") }
        // The app has already asked for lock-task mode while it waits.
        assertTrue(shadowOf(activity).isLockTask)
        pinned()
        pass(5)
        await { store.state() == ExamState.ACTIVE }
        assertEquals("ACTIVE", session.state)
        // appAck equal to commandVersion means the app acknowledged the latest operator command.
        assertEquals(session.commandVersion, session.appAck)
        // Re-entry reloads the session's own attempt page.
        assertEquals("$origin/mod/quiz/attempt.php?attempt=${session.attemptId}", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun releaseEndsTheSession() {
        active()
        operator("release")
        pass(5)
        // Waits for both the local RELEASED state and the acknowledgement of the release command.
        await { store.state() == ExamState.RELEASED && session.appAck == session.commandVersion }
        assertTrue(screen().contains("Session selesai. Capture dihentikan."))
        // Release also ends lock-task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
        await { servers.hub.read { servers.hub.projections[session.id]?.getString("state") == "RELEASED" } }
        // After release the login button shows the WebView again for the next session.
        tap("Login / sesi berikutnya")
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun captureQueuesASignedPng() {
        policy("capture_enabled" to true)
        active()
        // Capture is taken only on the session's own attempt page; cmid is an extra parameter.
        web.loadUrl("$origin/mod/quiz/attempt.php?attempt=${session.attemptId}&cmid=3")
        pass(1)
        // One second of running is enough for the first periodic capture to reach the hub.
        await { records("exam_viewport_png").isNotEmpty() }
        tap("Capture konten")
        await { records("exam_viewport_png").size == 2 }
        val pngs = records("exam_viewport_png")
        // Hub records are in arrival order here: the periodic capture first, then the manual one.
        assertEquals(listOf("periodic", "manual"), pngs.map { it.payload.getString("trigger") })
        // Each PNG is at most 512 × 1024 = 524,288 bytes, and bytes 1 to 3 spell "PNG", as in the
        // PNG file signature.
        pngs.forEach { assertTrue(it.data!!.size <= 512 * 1024 && it.data!!.copyOfRange(1, 4).decodeToString() == "PNG") }
    }

    // The stand-in camera feeds Robolectric's Java ImageReader, which only the legacy graphics mode uses.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun facePhotoNeedsPermissionAndIsQueued() {
        // The face photo is turned on by policy before pairing, so the session starts with the
        // camera required.
        policy("face_photo_enabled" to true)
        paired()
        SatyaHost.compose(activity.window.decorView)
        notice.isChecked = true
        tap("Siapkan kamera")
        // The permission request is answered by hand: the shadow grants it and the result is
        // delivered to the activity.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Waits until some FrameLayout's second child has been hidden after the camera was
        // prepared.
        await { find(FrameLayout::class.java) { it.getChildAt(1)?.visibility == View.GONE } != null }
        pinned(); dnd()
        tap("Mulai")
        await { store.state() == ExamState.ACTIVE }
        web.loadUrl("$origin/mod/quiz/attempt.php?attempt=${session.attemptId}")
        tap("Foto sekarang")
        await { records("face_photo_jpeg").isNotEmpty() }
        // The permission is revoked and the next request is denied; during the exam this holds
        // with camera_permission_lost.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        tap("Siapkan kamera")
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        held("camera_permission_lost")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun aSecondPhotoByTheSameCallbackOutlivesTheFirstOnesTimeout() {
        val preview = TextureView(activity)
        // A snapshot of the threads before the camera exists, so the set difference finds the one
        // it starts.
        val before = Thread.getAllStackTraces().keys
        val camera = FaceCamera(activity, preview) {}
        // The camera's work runs on a HandlerThread with this name; its looper is blocked further
        // down.
        val thread = (Thread.getAllStackTraces().keys - before).single { it.name == "satya-front-camera" } as HandlerThread
        SatyaHost.compose(preview)
        camera.prepare()
        await { camera.ready }
        val widths = mutableListOf<Int>()
        // Records only the width of each delivered frame, to count the callbacks.
        val done: (ByteArray, Int, Int) -> Unit = { _, width, _ -> widths.add(width) }
        camera.take(done)
        await { widths.size == 1 }
        // A second of main-looper time passes after the first photo is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The second frame is still on its way when the first capture's eight seconds run out.
        val gate = CountDownLatch(1)
        // Blocks the camera thread, so the second capture cannot finish until the gate opens.
        Handler(thread.looper).post { gate.await() }
        camera.take(done)
        // 1 s plus 7.5 s is 8.5 s after the first take, past its eight seconds, while the second
        // take is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_500))
        gate.countDown()
        // The second callback must still arrive once the camera thread runs again.
        await { widths.size == 2 }
        camera.destroy()
    }

    @Test
    fun telemetryRecordsHeartbeatAndFocus() {
        active()
        pass(1)
        // Losing window focus during the exam is sent as focus_lost telemetry next to the
        // heartbeats.
        controller.windowFocusChanged(false)
        await { records("telemetry").map { it.payload.getString("reason") }.containsAll(listOf("heartbeat", "focus_lost")) }
        // Every telemetry record carries battery_percent in its signals.
        assertTrue(records("telemetry").all { it.payload.getJSONObject("signals").has("battery_percent") })
    }

    @Test
    fun uploadsQuarantinePermanentFailuresAndBackOff() {
        active()
        // Waits for the first record, whose id is reused below.
        await { servers.hub.read { servers.hub.records.isNotEmpty() } }
        val identity = DeviceIdentity(servers.profile.siteId)
        val c = store.context()!!
        fun queue(id: String, occurred: Long, path: String = "", note: String = "") {
            // The seq comes from the store's per-session counter for the hub, so the queued items
            // keep in order with the app's own uploads.
            val seq = store.counter("hub:${c.getLong("session_id")}")
            val envelope = identity.envelope(JSONObject().put("site_id", servers.profile.siteId).put("session_id", c.getLong("session_id"))
                .put("device_hash", identity.fingerprint).put("id", id).put("seq", seq).put("kind", "telemetry")
                .put("occurred_at", occurred).put("reason", note))
            store.queue(id, seq, c.getLong("session_id"), c.getLong("generation"), "telemetry", envelope, path, 0)
        }
        val now = System.currentTimeMillis() / 1000
        // Occurred 2 × 86,400 s = two days ago.
        queue(UUID.randomUUID().toString(), now - 2 * 86_400)
        // Points at a capture file that does not exist.
        queue(UUID.randomUUID().toString(), now, File(activity.noBackupFilesDir, "capture/missing.png").path)
        val sent = servers.hub.read { servers.hub.records.keys.first() }
        // Reuses an id the hub already holds, with different contents.
        queue(sent, now, note = "other bytes")
        pass(1)
        // All three queued items are refused and end in quarantine, leaving the queue empty.
        await { screen().contains("Hub ACK; antrean 0 / karantina 3.") }
        // With the hub closed, the next upload gets no acknowledgement and stays queued.
        servers.hub.close()
        val kept = UUID.randomUUID().toString()
        queue(kept, now)
        pass(1)
        await { screen().contains("Hub belum ACK; bukti dipertahankan") }
        assertTrue(store.pendingUploads().any { it.getString("id") == kept })
    }

    @Test
    fun clockJumpHoldsTheExam() {
        active()
        // The server's clock moves 600 seconds; within five seconds the app holds with
        // clock_recovery.
        servers.moodle.clockSkewSeconds = 600
        pass(5)
        held("clock_recovery")
    }

    @Test
    fun dndAndPinButtonsOutsideTheExam() {
        tap("DND")
        // Outside an exam, the DND button opens the sound settings and the Pin button starts
        // lock-task mode.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        tap("Pin")
        assertTrue(shadowOf(activity).isLockTask)
        active()
        tap("DND")
        // During the exam, the DND button starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
