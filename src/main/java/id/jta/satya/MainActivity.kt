/*
 * Runs a single-activity exam client that pairs a device with a Moodle site, shows a WebView only
 * while the server-granted session state allows it, and records telemetry, screen captures and
 * front-camera photos as signed evidence. Startup draws a placeholder. bootstrap() then opens the
 * local SessionStore on the control executor, builds the site, identity, client and route objects,
 * and hands them to the main thread, which builds the UI. After that, a one-second monitor loop
 * holds the session when lease, pinning, window, DND or camera checks fail, and it drives sync(),
 * heartbeats, periodic captures and flushUploads(). Server calls run on the control executor and
 * evidence work on a separate evidence executor; results return through the main Handler, where
 * guard() turns any exception into a permanent fatal state. hold() bumps an epoch counter that
 * in-flight captures and resume acks compare before they commit.
 */
package id.jta.satya

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.http.SslError
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import android.util.Base64
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

import org.json.JSONObject

// Single activity that hosts the Moodle WebView and drives the exam session.
class MainActivity : ComponentActivity() {
    /**
     * Assigned together on the main thread at the end of bootstrap() and uninitialized before
     * that, which is why callbacks that can fire earlier test ::store or ::client with
     * isInitialized first.
     */
    private lateinit var profile: SiteProfile
    private lateinit var store: SessionStore
    private lateinit var identity: DeviceIdentity
    private lateinit var client: PilotClient
    private lateinit var routes: OriginPolicy

    /**
     * Set by guard() when a guarded block throws and never cleared; it stops the monitor, sync(),
     * flushUploads() and guard() itself, makes active() false and masks the WebView in render().
     */
    private var fatal = false
    /**
     * Set in onDestroy(); results posted back from the executors check it, directly or through
     * sync() and flushUploads(), so they do not touch views or the store after destruction.
     */
    @Volatile internal var closed = false
    /**
     * True between onResume() and onPause(); the monitor stops when it is false, and captures
     * finished while backgrounded are dropped before queuing.
     */
    @Volatile private var foreground = false
    /**
     * Incremented by each hold(). Captures, face photos, sync requests and resume acks copy it
     * into a local started value and abandon or re-hold when it no longer matches, so work begun
     * before a hold never commits after it.
     */
    @Volatile private var epoch = 0L
    /**
     * JSON text of the last projection passed to client.project(); flushUploads() compares against
     * it so an unchanged projection is not sent twice.
     */
    @Volatile private var projected = ""
    // True once overlay windows are hidden for this window (API 31+).
    private var overlay = false
    /**
     * Main-thread handler used to bring executor results and the monitor loop back onto the UI
     * thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Single thread, so bootstrap(), pairing, sync requests and command acks run strictly one
     * after another in submission order.
     */
    private val control = Executors.newSingleThreadExecutor()
    /**
     * Second single thread for telemetry queuing, capture encoding, file writes and upload
     * draining, so slow uploads do not delay control requests.
     */
    private val evidence = Executors.newSingleThreadExecutor()
    /**
     * Shared by pair() and sync(): whichever sets it first owns the control channel, and the other
     * either refuses (pair) or marks a retry (sync).
     */
    private val syncing = AtomicBoolean(false)
    /**
     * Keeps at most one flushUploads() drain queued on the evidence executor at a time.
     */
    private val uploading = AtomicBoolean(false)
    /**
     * Set when sync() is called while a request is in flight; that request's finally block
     * consumes it and posts exactly one more sync().
     */
    private val retry = AtomicBoolean(false)
    /**
     * Elapsed-realtime millisecond at which the server lease lapses; LeasePolicy.expired() in the
     * monitor compares it with the current elapsed time. It stays zero until a gated response sets
     * it.
     */
    private var deadline = 0L
    private var message = "Login Moodle, lalu hubungkan perangkat."
    private var uploadMessage = ""
    /**
     * uploadFailures counts consecutive failed drains, and nextUploadAt is the elapsed time before
     * which flushUploads() will not start; both reset to zero after a drain completes.
     */
    private var uploadFailures = 0
    @Volatile private var nextUploadAt = 0L
    /**
     * Set by the Mulai button so the next sync() sends an activate request instead of a status or
     * heartbeat; cleared once that request finishes, whether it succeeded or not.
     */
    private var activation = false
    /**
     * Prevents overlapping screen captures; set on the main thread and cleared by a post from the
     * evidence thread.
     */
    private var captureBusy = false
    /**
     * Set when bootstrap() reset the site binding, so buildUi() wipes the new WebView's cache,
     * history and HTTP auth exactly once.
     */
    private var siteReset = false
    // Set while the login page is opened outside a session; keeps the WebView
    // visible in RELEASED.
    private var loginOnly = false
    /**
     * Elapsed-realtime times of the next periodic screen and face capture; zero means due at the
     * next ACTIVE monitor tick, which hold() uses to restart both cadences.
     */
    private var nextCapture = 0L
    private var nextFace = 0L
    /**
     * Elapsed times of the last monitor-driven sync and heartbeat, giving the 5 s and 15 s
     * cadences.
     */
    private var lastSync = 0L
    private var lastTelemetry = 0L
    /**
     * Rate-limits the lock task and camera retries in promptRecovery() to one per 10 s.
     */
    private var lastPinPrompt = 0L
    /**
     * Set when the session reaches RELEASED so flushUploads() runs once more to send the terminal
     * projection even with an empty queue; cleared once a drain gets past the projection step.
     */
    @Volatile private var terminalProjectionPending = false
    /**
     * Ensures the terminal ack that reports quarantined evidence is sent only once per process.
     */
    private var reportedTerminalGap = false
    /**
     * Created lazily under noBackupFilesDir, which keeps capture files out of backups; bootstrap()
     * empties it on a site reset and otherwise prunes files no queued upload references.
     */
    private val imageDir by lazy { File(noBackupFilesDir, "capture").apply { mkdirs() } }

    private lateinit var status: TextView
    private lateinit var notice: CheckBox
    private lateinit var loginButton: Button
    private lateinit var web: WebView
    private lateinit var mask: TextView
    private lateinit var quiz: EditText
    private lateinit var cameraFrame: FrameLayout
    private lateinit var cameraMask: View
    private lateinit var cameraActions: LinearLayout
    private lateinit var captureButton: Button
    private lateinit var face: FaceCamera

    /**
     * The result is re-posted to the main thread so the store check runs after bootstrap(). A
     * grant prepares the camera only while in the foreground; a denial sets a message and holds an
     * ACTIVE session.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        main.post {
            if (closed || !::store.isInitialized) return@post
            if (granted && foreground) guard { prepareCamera() }
            else if (!granted) guard {
                message = "Izin kamera belum diberikan. Hubungi pengawas bila policy mewajibkan foto."
                if (active()) hold("camera_permission_lost")
            }
        }
    }

    /**
     * Runs once a second on the main thread while in the foreground. Each tick, in order, it
     * enforces the ACTIVE conditions through hold(), polls the server every 5 s when allowed,
     * queues a heartbeat every 15 s, starts due periodic captures and kicks the upload drain. An
     * early return (background, closed or fatal) ends the loop until onResume() or bootstrap()
     * posts it again.
     */
    private val monitor = object : Runnable {
        override fun run() {
            if (!foreground || closed || fatal) return
            guard {
                val now = SystemClock.elapsedRealtime()
                if (active()) {
                    // Only the first failing check holds on a given tick: lease first, then lock
                    // task, window mode, DND and camera. The sync and telemetry steps below still
                    // run on the same tick.
                    if (LeasePolicy.expired(true, deadline, now)) hold("lease_stale")
                    else if (lock() != ActivityManager.LOCK_TASK_MODE_PINNED) hold("pinning_lost")
                    else if (isInMultiWindowMode) hold("multi_window")
                    else if (!readiness().dnd) hold("dnd_lost")
                    else if (readiness().requireCamera && !readiness().cameraReady) hold("camera_unavailable")
                }
                // Polls only when a stored context exists and TransferPolicy.poll() accepts the
                // state together with the command and ack versions.
                val polledContext = store.context()
                if (now - lastSync >= 5_000 &&
                    polledContext != null &&
                    TransferPolicy.poll(
                        store.state(),
                        polledContext.optLong("command_version"),
                        polledContext.optLong("app_ack")
                    )
                ) {
                    sync()
                    lastSync = now
                }
                if (now - lastTelemetry >= 15_000 &&
                    TransferPolicy.collect(store.state())
                ) {
                    telemetry("heartbeat")
                    lastTelemetry = now
                }
                // Read again because sync() or hold() above may already have replaced the stored
                // context.
                val c = store.context()
                // Cadence is enforced every second; readiness is evaluated at capture-time.
                if (active() && c != null && c.optBoolean("capture_enabled") &&
                    now >= nextCapture &&
                    routes.capture(web.url.orEmpty(), c.optLong("attempt_id"))
                ) {
                    capture("periodic")
                    // Example: a capture_interval of 10 is raised to 30, and with session_id 23
                    // the offset is 23 % 7 = 2, so the next capture comes 32 s later; sessions
                    // spread their captures by up to 6 s.
                    val interval = c.optInt("capture_interval", 60).coerceIn(30, 300)
                    nextCapture = now + interval * 1_000L +
                        (c.optLong("session_id") % 7) * 1_000L
                }
                if (active() && c != null && c.optBoolean("face_photo_enabled") &&
                    now >= nextFace &&
                    routes.capture(web.url.orEmpty(), c.optLong("attempt_id"))
                ) {
                    captureFace("periodic")
                    // Same pattern with a modulus of 11: a face_interval of 500 becomes 300, and
                    // session_id 23 adds 23 % 11 = 1 s, giving 301 s.
                    val interval = c.optInt("face_interval", 120).coerceIn(30, 300)
                    nextFace = now + interval * 1_000L +
                        (c.optLong("session_id") % 11) * 1_000L
                }
                // Called on every tick; flushUploads() returns early when the queue is empty,
                // backoff is pending or pairing is not approved.
                flushUploads()
            }
            // Reposted after the guarded work even when guard() has just set fatal; the next tick
            // then returns at the top and the loop ends.
            main.postDelayed(this, 1_000)
        }
    }

    // FLAG_SECURE is set before the first frame; initialization runs off the
    // main thread once the placeholder shell has been drawn.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val protectedShell = TextView(this).apply {
            text = "Menyiapkan SATYA…"
            setPadding(24, 60, 24, 24)
        }
        // Shown while bootstrap() runs; buildUi() or the configuration error view replaces it.
        setContentView(protectedShell)
        // Start bootstrap once, after the first draw of the shell.
        protectedShell.viewTreeObserver.addOnDrawListener(MainActivityDrawListener(this, protectedShell))
    }

    /**
     * Called from the draw listener. On the control executor it loads the site profile, decides
     * from the stored seed whether to keep, bind or reset local data, opens the store, creates the
     * identity, client and route policy, holds any stored session, then checks and prunes capture
     * files. The fields are published on the main thread only after all of these steps succeed;
     * any exception closes the store and shows a configuration error instead of the UI.
     */
    internal fun bootstrap() {
        control.execute {
            var newStore: SessionStore? = null
            try {
                val loaded = SiteProfile.load(this)
                val seed = SessionStore.inspect(this)
                // RESET wipes the database and capture files before the store is reopened; every
                // action other than KEEP records the current site_id; KEEP leaves the store as it
                // was.
                val action = SiteBinding.decide(seed.first, seed.second, loaded.siteId)
                if (action == SiteBinding.Action.RESET) {
                    deleteDatabase(SessionStore.NAME)
                    imageDir.listFiles()?.forEach { it.delete() }
                }
                val opened = SessionStore(this)
                newStore = opened
                if (action != SiteBinding.Action.KEEP) opened.put("site_id", loaded.siteId)
                val deviceIdentity = DeviceIdentity(loaded.siteId)
                // Refuses to continue unless the identity reports a non-exportable private key;
                // the exception reaches the catch below, which shows the error view.
                require(deviceIdentity.privateNonExportable)
                val pilotClient = PilotClient(loaded, deviceIdentity, opened)
                val scope = OriginPolicy(loaded.moodleOrigin)
                // Runs before the UI exists, so a session left ACTIVE by an earlier process passes
                // through HELD and is never resumed directly.
                opened.hold("process_reentry")
                // Each queued upload's file must open through AtomicFile; an unreadable one only
                // sets evidenceUnsafe, which later changes the status message.
                val referenced = opened.uploadPaths()
                var evidenceUnsafe = false
                referenced.forEach { raw ->
                    try { AtomicFile(File(raw)).openRead().close() }
                    catch (ex: Exception) { evidenceUnsafe = true }
                }
                // Delete capture files (and their .bak/.new companions) that no
                // queued upload references.
                imageDir.listFiles()?.forEach { file ->
                    val target = file.absolutePath
                        .removeSuffix(".bak")
                        .removeSuffix(".new")
                    // Example: for a queued capture a.png, the files a.png.bak and a.png.new strip
                    // back to the same absolute path and are kept, while a b.png with no queue row
                    // is deleted.
                    if (target !in referenced) file.delete()
                }
                main.post {
                    // If the activity was destroyed during bootstrap, the newly opened store is
                    // closed and no field is assigned.
                    if (closed) { opened.close(); return@post }
                    profile = loaded; store = opened; identity = deviceIdentity; client = pilotClient; routes = scope
                    // Cookies and web storage are cleared here so the previous site's login is not
                    // reused; the WebView's own cache is cleared later in buildUi() through
                    // siteReset.
                    if (action == SiteBinding.Action.RESET) {
                        siteReset = true
                        CookieManager.getInstance().removeAllCookies(null)
                        CookieManager.getInstance().flush()
                        WebStorage.getInstance().deleteAllData()
                        message = "Profil situs berubah. Data lokal situs sebelumnya sudah dihapus; login dan pairing ulang."
                    }
                    if (evidenceUnsafe) message = "Bukti lokal belum lengkap. Hubungi pengawas; jangan hapus data app."
                    // Hiding overlay windows needs API 31; overlay records whether the call
                    // succeeded, and readiness and controls report it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try { window.setHideOverlayWindows(true); overlay = true } catch (_: Exception) { overlay = false }
                    }
                    WebView.setWebContentsDebuggingEnabled(false)
                    buildUi()
                    // onResume may have run before the store existed and skipped
                    // the monitor; start it here in that case.
                    if (foreground) main.post(monitor)
                }
            } catch (_: Exception) {
                // Also reached when require() or any constructor above throws.
                newStore?.close()
                main.post {
                    if (!closed) setContentView(TextView(this).apply {
                        text = "Konfigurasi situs atau key perangkat belum valid. Hubungi operator SATYA."
                        setPadding(24, 60, 24, 24)
                    })
                }
            }
        }
    }

    /**
     * Applies a dimension resource as an exact pixel text size, so the resource value already
     * includes any density scaling.
     */
    private fun TextView.type(styleResource: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(styleResource))
    }

    /**
     * Builds the whole view tree in code: status text, quiz ID, the action row, login, the notice
     * checkbox, capture and camera controls, the camera preview, and the WebView under a mask. It
     * reads store, profile and routes, so it runs only after bootstrap() has published them, and
     * it ends with the first render().
     */
    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10.dp(), 28.dp(), 10.dp(), 10.dp())
        }
        status = TextView(this).apply { type(R.dimen.type_small); setTextColor(getColor(R.color.text)) }
        root.addView(status)
        quiz = EditText(this).apply {
            // Restores the last paired quiz ID, which pair() saves after success; 1 is used when
            // none was saved.
            setText(store.get("quizid") ?: "1")
            hint = "ID quiz"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        root.addView(quiz)
        // Pin requests lock task in every state except RELEASED, and Hubungkan starts pairing;
        // each action runs through guard() via row().
        root.row(
            "DND" to {
                // Settings opens only outside ACTIVE; readiness still requires
                // DND before admission.
                if (!active()) startActivity(
                    Intent(Settings.ACTION_SOUND_SETTINGS)
                )
            },
            "Pin" to { if (store.state() != ExamState.RELEASED) startLockTask() },
            "Hubungkan" to { pair() },
            "Mulai" to {
                val c = store.context()
                // Admission needs PREFLIGHT, an approved pairing, full readiness and the ticked
                // notice, and every failure shows the same guidance. Success only sets activation
                // and syncs; ACTIVE is entered when the server answers.
                if (store.state() == ExamState.PREFLIGHT && c != null &&
                    c.optString("pairing") == "APPROVED" && readiness().ready
                ) {
                    if (notice.isChecked) { activation = true; sync() }
                    else message = "Periksa pairing, pinning, DND, overlay dan persetujuan aturan. HELD memerlukan pengawas."
                } else message = "Periksa pairing, pinning, DND, overlay dan persetujuan aturan. HELD memerlukan pengawas."
            }
        )
        loginButton = Button(this).apply {
            text = "Login / sesi berikutnya"
            type(R.dimen.type_small)
            setOnClickListener {
                guard {
                    // loginOnly keeps the WebView visible in RELEASED, so a student can log in
                    // again for the next session.
                    if (store.state() in setOf(ExamState.PREFLIGHT, ExamState.RELEASED)) {
                        loginOnly = true
                        web.loadUrl("${profile.moodleOrigin}/local/satya/index.php")
                        render()
                    }
                }
            }
        }
        root.addView(loginButton)
        notice = CheckBox(this).apply {
            text = "Saya memahami aturan ujian. Foto wajah OFF."
            type(R.dimen.type_small)
        }
        root.addView(notice)
        root.addView(LinearLayout(this).apply {
            captureButton = Button(this@MainActivity).apply {
                text = "Capture konten"
                type(R.dimen.type_small)
                setOnClickListener { guard { capture("manual") } }
            }
            addView(captureButton, LinearLayout.LayoutParams(0, 44.dp(), 1f))
            addView(Button(this@MainActivity).apply {
                text = "Hentikan / bantuan"
                type(R.dimen.type_small)
                setOnClickListener {
                    guard { hold("operator_capture_stop"); message = "Capture dihentikan dan konten ditutup. Hubungi pengawas untuk melanjutkan." }
                }
            }, LinearLayout.LayoutParams(0, 44.dp(), 1f))
        })
        cameraActions = LinearLayout(this).apply {
            addView(Button(this@MainActivity).apply {
                text = "Siapkan kamera"
                type(R.dimen.type_small)
                setOnClickListener { guard { prepareCamera() } }
            }, LinearLayout.LayoutParams(0, 44.dp(), 1f))
            addView(Button(this@MainActivity).apply {
                text = "Foto sekarang"
                type(R.dimen.type_small)
                setOnClickListener { guard { captureFace("manual") } }
            }, LinearLayout.LayoutParams(0, 44.dp(), 1f))
        }
        root.addView(cameraActions)
        cameraFrame = FrameLayout(this)
        val preview = TextureView(this)
        cameraFrame.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        cameraMask = View(this).apply { setBackgroundColor(Color.BLACK) }
        cameraFrame.addView(cameraMask, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(cameraFrame, LinearLayout.LayoutParams(96.dp(), 72.dp()))
        // Camera readiness callback: it hides the black mask over the preview when the camera is
        // ready and rerenders. In HELD it also syncs, so a pending resume can be acknowledged once
        // the camera blocker is gone.
        face = FaceCamera(this, preview) { ready ->
            cameraMask.visibility = if (ready) View.GONE else View.VISIBLE
            if (::status.isInitialized) render()
            if (ready && ::store.isInitialized && store.state() == ExamState.HELD) sync()
        }
        val webFrame = FrameLayout(this)
        // Script and DOM storage are enabled for the site; file and content URLs, mixed content
        // and extra windows are refused.
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSupportMultipleWindows(false)
            // Drop touches delivered while another window covers the WebView.
            filterTouchesWhenObscured = true
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are turned off for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // Runs once after a site reset and then clears the flag.
            if (siteReset) {
                clearCache(true)
                clearHistory()
                WebViewDatabase.getInstance(this@MainActivity).clearHttpAuthUsernamePassword()
                siteReset = false
            }
            webViewClient = object : WebViewClient() {
                // Returning true cancels the navigation, so a null request or URL is blocked, as
                // is any URL that routes.navigation() rejects for the current active state.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest?
                ) = request?.url?.toString()?.let { !routes.navigation(it, active()) } ?: true

                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    val url = request?.url?.toString() ?: return null
                    // Returning null lets the WebView load the request normally; a rejected
                    // request gets a synthetic 403 text response and never reaches the network.
                    if (routes.resource(url, request.isForMainFrame, active())) return null
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        403,
                        "Blocked",
                        emptyMap(),
                        ByteArrayInputStream("SATYA route blocked".toByteArray())
                    )
                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // Cancelling refuses the certificate, so the page does not load; the hold and
                    // message then run inside guard() on the main thread.
                    handler?.cancel()
                    main.post { guard { hold("tls_error"); message = "TLS situs tidak valid. Hubungi operator." } }
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Persists cookies after every finished page, then syncs so the server state
                    // follows navigation.
                    CookieManager.getInstance().flush()
                    sync()
                }
            }
            loadUrl("${profile.moodleOrigin}/local/satya/index.php")
        }
        webFrame.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Clickable and focusable, so taps on the masked area are absorbed instead of reaching the
        // WebView beneath; render() sets its text.
        mask = TextView(this).apply {
            type(R.dimen.type_title)
            setTextColor(getColor(R.color.text))
            setPadding(20.dp(), 24.dp(), 20.dp(), 20.dp())
            setBackgroundColor(getColor(R.color.surface_sunken))
            isClickable = true
            isFocusable = true
        }
        webFrame.addView(mask, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(webFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Back never leaves the activity: in ACTIVE it holds, and otherwise it only shows
        // guidance.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                guard {
                    if (active()) hold("back_pressed")
                    else message = "Hubungi pengawas untuk recovery atau akhir sesi."
                }
            }
        })
        render()
    }

    /**
     * Adds one horizontal row of equal-weight buttons; every tap runs through guard(), so an
     * exception from any action makes the activity fatal.
     */
    private fun LinearLayout.row(vararg items: Pair<String, () -> Unit>) {
        addView(LinearLayout(this@MainActivity).apply {
            items.forEach { (text, action) ->
                addView(Button(this@MainActivity).apply {
                    this.text = text
                    type(R.dimen.type_caption)
                    // Ignore taps while another window obscures the button.
                    filterTouchesWhenObscured = true
                    setOnClickListener { guard(action) }
                }, LinearLayout.LayoutParams(0, 48.dp(), 1f))
            }
        })
    }

    /**
     * Example: on a screen with density 2.75, 48.dp() is 132 px; fractions are truncated.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    /**
     * Current lock task state; the code treats only LOCK_TASK_MODE_PINNED as pinned.
     */
    private fun lock() = getSystemService(ActivityManager::class.java).lockTaskModeState

    /**
     * Builds a fresh snapshot from live system state on every call. DND counts as on when the
     * interruption filter lies between PRIORITY and ALARMS, which on Android covers priority-only,
     * none and alarms-only and excludes ALL. The camera is required only when the stored context
     * enables face photos.
     */
    private fun readiness() = Readiness(
        lock() == ActivityManager.LOCK_TASK_MODE_PINNED,
        hasWindowFocus(),
        isInMultiWindowMode,
        getSystemService(NotificationManager::class.java).currentInterruptionFilter in
            NotificationManager.INTERRUPTION_FILTER_PRIORITY..NotificationManager.INTERRUPTION_FILTER_ALARMS,
        overlay,
        requireCamera = store.context()?.optBoolean("face_photo_enabled") == true,
        cameraReady = ::face.isInitialized && face.ready
    )

    /**
     * Readiness signals sent with activate, heartbeat, ack and telemetry requests; each
     * readiness() call here reads system state again.
     */
    private fun controls() = JSONObject()
        .put("pinned", readiness().pinned)
        .put("focused", readiness().focused)
        .put("multi_window", isInMultiWindowMode)
        .put("dnd", readiness().dnd)
        .put("camera_ready", ::face.isInitialized && face.ready)
        .put("overlay_requested", overlay)
        .put("api", Build.VERSION.SDK_INT)

    /**
     * Fatal overrides the stored state, so after a storage or configuration failure nothing
     * behaves as ACTIVE.
     */
    private fun active() = !fatal && store.state() == ExamState.ACTIVE
    /**
     * Runs the block and then rerenders, even after an exception. The first exception makes the
     * activity fatal for the rest of its life, and later calls skip both the block and render().
     */
    private fun guard(block: () -> Unit) {
        if (fatal) return
        try { block() } catch (_: Exception) {
            fatal = true
            message = "Penyimpanan atau konfigurasi bermasalah. Hubungi pengawas."
        }
        render()
    }

    /**
     * Pairs the device with the typed quiz on the control executor, using the site's cookie string
     * as the token. It refuses while ACTIVE, without a login cookie, with a non-numeric quiz ID
     * (silently), when a HELD session would switch to another quiz, or while another request holds
     * syncing.
     */
    private fun pair() {
        if (active()) {
            message = "Perangkat sudah aktif. Pairing ulang memerlukan akhir sesi atau recovery pengawas."
            return
        }
        val token = CookieManager.getInstance().getCookie(profile.moodleOrigin)
        if (token == null) { message = "Login Moodle terlebih dahulu."; return }
        val quizId = quiz.text.toString().toIntOrNull() ?: return
        if (store.state() == ExamState.HELD && store.context()?.optInt("quizid") != quizId) {
            message = "Session HELD tidak dapat diganti sendiri."
            return
        }
        if (!syncing.compareAndSet(false, true)) {
            message = "Sedang menghubungi server. Tunggu sebentar, lalu ketuk HUBUNGKAN lagi."
            render()
            return
        }
        control.execute {
            try {
                // Device details are optional; a failure to collect them sends null instead of
                // aborting the pairing.
                val device = runCatching { DeviceProfile.collect(this) }.getOrNull()
                val context = client.pair(quizId, token, device)
                // Applied on the main thread, so store updates and view changes stay on a single
                // thread.
                main.post { if (!closed) guard {
                    store.adopt(context)
                    loginOnly = false
                    if (context.getString("state") == ExamState.ACTIVE.name) {
                        // An ACTIVE server session is entered locally and held at
                        // once; it never resumes directly from pairing.
                        store.transition(ExamState.ACTIVE)
                        hold("process_reentry")
                    }
                    store.put("quizid", quizId.toString())
                    // A new session invalidates the previous in-memory acceptance.
                    notice.isChecked = false
                    message = if (context.getString("pairing") == "PENDING")
                        "Tunjukkan fingerprint ke pengawas untuk persetujuan."
                    else "Perangkat terhubung. Periksa preflight."
                } }
            } catch (e: Exception) {
                main.post { if (!closed) guard {
                    // A 401 means the login cookie expired; every other failure gets the generic
                    // pairing message.
                    message = if (e is HttpFailure && e.status == 401)
                        "Login Moodle kedaluwarsa. Tekan Login / sesi berikutnya."
                    else "Pairing ditolak atau login belum selesai. Perangkat lain memerlukan recovery pengawas."
                    // Lab builds append the failure cause.
                    if (profile.lab) {
                        val cause = if (e is HttpFailure) "${e.status}/${e.reason}"
                        else e.javaClass.simpleName
                        message += " [$cause]"
                    }
                } }
            } finally {
                // Released even on failure, so the next sync() or pair() can run.
                syncing.set(false)
            }
        }
    }

    /**
     * Skips setText when the text is unchanged, avoiding redundant view updates on each render().
     */
    private fun showText(view: TextView, value: String) {
        if (view.text.toString() != value) view.setText(value)
    }

    /**
     * Projects the state onto the views: status text with fingerprint and messages, which inputs
     * are enabled, the notice wording, camera visibility, the WebView mask and keep-screen-on. It
     * returns without doing anything until buildUi() has created the views.
     */
    private fun render() {
        if (!::status.isInitialized) return
        val state = store.state()
        val c = store.context()
        if (state in setOf(ExamState.ACTIVE, ExamState.HELD)) loginOnly = false
        // Shows the first 16 fingerprint characters in groups of four, so abcd1234ef567890 appears
        // as abcd 1234 ef56 7890; lab builds add pin, DND, overlay and camera diagnostics.
        showText(
            status,
            "SATYA ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${if (profile.lab) "LAB" else ""} — $state\nKey ${identity.fingerprint.take(16).chunked(4).joinToString(" ")}\n$message $uploadMessage" +
                if (profile.lab) "\npin=${lock()}; DND=${readiness().dnd}; overlay=${DevicePolicy.overlay(Build.VERSION.SDK_INT, overlay)}; camera=${::face.isInitialized && face.ready}" else ""
        )
        quiz.isEnabled = state == ExamState.PREFLIGHT || state == ExamState.RELEASED
        notice.isEnabled = state == ExamState.PREFLIGHT
        // The capture sentence includes the configured interval, and the face-photo sentence is
        // swapped in by replacing the OFF phrase that both base texts end with.
        showText(
            notice,
            (if (c?.optBoolean("capture_enabled") == true)
                "Saya memahami capture konten ujian tiap ${c.optInt("capture_interval", 60)} detik dan penyimpanan sesuai aturan sekolah. Foto wajah OFF."
            else "Saya memahami aturan ujian. Capture konten dan foto wajah OFF."
            ).replace(
                "Foto wajah OFF.",
                if (c?.optBoolean("face_photo_enabled") == true)
                    "Foto kamera depan tiap ${c.optInt("face_interval", 120)} detik, sesuai pemberitahuan sekolah. Izin kamera diperlukan."
                else "Foto wajah OFF."
            )
        )
        loginButton.isEnabled = state in setOf(ExamState.PREFLIGHT, ExamState.RELEASED)
        if (::cameraFrame.isInitialized) {
            val visible = state != ExamState.RELEASED &&
                c?.optBoolean("face_photo_enabled") == true
            // Stops a running camera as soon as the preview is hidden, for example after release
            // or when face photos are turned off.
            if (!visible && ::face.isInitialized && face.ready) face.stop()
            cameraFrame.visibility = if (visible) View.VISIBLE else View.GONE
            cameraActions.visibility = cameraFrame.visibility
        }
        // HELD, a released session outside login, and fatal errors cover the WebView.
        val masked = state == ExamState.HELD || (state == ExamState.RELEASED && !loginOnly) || fatal
        web.visibility = if (masked) View.INVISIBLE else View.VISIBLE
        mask.visibility = if (masked) View.VISIBLE else View.GONE
        showText(
            mask,
            if (fatal) "Penyimpanan bermasalah. Hubungi pengawas."
            else if (state == ExamState.RELEASED) "Session selesai. Capture dihentikan."
            else "Session ditahan.\nKonten dan capture ditutup. Hubungi pengawas. Waktu ujian di Moodle tetap berjalan."
        )
        // Manual capture is enabled only when capture() could pass its state and policy checks.
        captureButton.isEnabled = active() && c?.optBoolean("capture_enabled") == true
        
        // Keep screen awake while ACTIVE, release otherwise
        if (active()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Persists HELD with its reason through the store, then invalidates in-flight work by bumping
     * epoch, resets both capture schedules, stops the camera, rerenders, records telemetry and
     * syncs. Before bootstrap() it does nothing. force goes to store.hold() unchanged; the resume
     * failure paths pass true.
     */
    private fun hold(reason: String, force: Boolean = false) {
        if (!::store.isInitialized) return
        // Advancing the epoch invalidates captures and resume acks started
        // before this hold.
        store.hold(reason, force)
        epoch++
        nextCapture = 0
        nextFace = 0
        if (::face.isInitialized) face.stop()
        render()
        telemetry(reason)
        sync()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!::store.isInitialized || !::web.isInitialized) return
        // Focus changes are only reported as telemetry here.
        guard { telemetry(if (hasFocus) "focus_gained" else "focus_lost") }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // Entering split screen holds at once, without waiting for the next monitor tick.
        if (isInMultiWindowMode && ::store.isInitialized) guard { hold("multi_window") }
    }

    /**
     * Posting the monitor starts the 1 s loop; when the store does not exist yet, bootstrap()
     * posts it later.
     */
    override fun onResume() { super.onResume(); foreground = true; if (::store.isInitialized) main.post(monitor) }
    /**
     * Removing the callbacks ends the loop, and the camera stops whenever the activity leaves the
     * foreground.
     */
    override fun onPause() { foreground = false; if (::face.isInitialized) face.stop(); main.removeCallbacks(monitor); super.onPause() }
    override fun onStop() {
        if (::store.isInitialized) guard {
            // DevicePolicy.stopReason() decides from the configuration change and screen
            // interactivity whether this stop counts as leaving; a null reason means no hold.
            val reason = DevicePolicy.stopReason(
                isChangingConfigurations,
                getSystemService(PowerManager::class.java).isInteractive
            )
            if (reason != null) hold(reason)
        }
        super.onStop()
    }
    override fun onDestroy() {
        // closed is set first so results posted during teardown are discarded; shutdown() lets
        // tasks already queued finish but accepts no new ones.
        closed = true
        main.removeCallbacks(monitor)
        control.shutdown()
        evidence.shutdown()
        if (::face.isInitialized) face.destroy()
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    /**
     * Replays pending control commands, then sends one status, heartbeat or activate request and
     * applies the answer on the main thread. It returns early when closed, fatal, before
     * bootstrap, without a stored context, or when TransferPolicy.poll() declines; a call made
     * while a request is in flight only sets retry.
     */
    private fun sync() {
        if (closed || fatal || !::client.isInitialized) return
        val snapshot = store.context() ?: return
        if (!TransferPolicy.poll(
                store.state(),
                snapshot.optLong("command_version"),
                snapshot.optLong("app_ack")
            )
        ) return
        if (!syncing.compareAndSet(false, true)) {
            // A request is already in flight; run one follow-up with the latest
            // state once it finishes.
            retry.set(true)
            return
        }
        // Everything the worker needs is read on the main thread before hand-off: context, epoch,
        // readiness, notice tick, activation flag and request start time, so the worker never
        // reads views.
        val sessionSnapshot = store.context()!!
        val started = epoch
        val controlsAtRequest = controls()
        val noticeChecked = notice.isChecked
        val activateRequested = activation
        val requestElapsed = SystemClock.elapsedRealtime()
        control.execute {
            try {
            try {
                // Locally queued control commands are replayed first as hold requests scoped to
                // their own session and generation. A command is acknowledged locally only when
                // the server reports HELD or RELEASED; the others stay queued for the next sync.
                store.pendingControl().forEach { command ->
                    val request = JSONObject(sessionSnapshot.toString())
                        .put("session_id", command.getLong("session_id"))
                        .put("generation", command.getLong("generation"))
                    val context = client.request(request, "hold", command.getJSONObject("body"))
                    if (context.getString("state") in setOf("HELD", "RELEASED")) {
                        store.ackControl(command.getString("id"))
                    }
                }
                val payload = JSONObject()
                    .put("readiness", controlsAtRequest)
                    .put("notice_revision", sessionSnapshot.optString("notice_revision"))
                    .put("notice_accepted", noticeChecked)
                // An activate request takes priority over the state; ACTIVE sends a heartbeat, and
                // every other state sends a plain status.
                val kind = when {
                    activateRequested -> "activate"
                    store.state() == ExamState.ACTIVE -> "heartbeat"
                    else -> "status"
                }
                val context = client.request(sessionSnapshot, kind, payload)
                // Activation is a one-shot request; clear it once answered.
                if (activateRequested) activation = false
                main.post { if (!closed) guard {
                    // The old state and notice revision are read before adopt() overwrites them.
                    val oldState = store.state()
                    val oldNotice = store.context()?.optString("notice_revision")
                    store.adopt(context)
                    // A changed notice revision during PREFLIGHT unticks the checkbox, so the
                    // student must accept the new text.
                    if (oldState == ExamState.PREFLIGHT &&
                        oldNotice != context.optString("notice_revision")) {
                        notice.isChecked = false
                    }
                    // Example: server_time 1000 and valid_until 1030 give 30 s, so deadline =
                    // requestElapsed + 30000. Counting from the request start keeps network delay
                    // inside the lease instead of extending it.
                    if (context.getBoolean("gate")) deadline =
                        requestElapsed + (context.getLong("valid_until") -
                            context.getLong("server_time")) * 1_000
                    message = if (context.getString("pairing") == "PENDING")
                        "Menunggu persetujuan fingerprint pengawas."
                    else if (context.getString("pairing") == "APPROVED") "Pairing disetujui."
                    else "Hubungkan perangkat."
                    // The server state drives the local state; an ACTIVE answer changes only a
                    // PREFLIGHT device, so ACTIVE and HELD sessions are not resumed here.
                    when (context.getString("state")) {
                        "HELD" -> {
                            // A server hold of a local ACTIVE session goes through
                            // hold() so it is reported and synced.
                            if (oldState == ExamState.ACTIVE) hold("server_hold")
                            else store.transition(ExamState.HELD)
                            // An unacknowledged hold command is acknowledged with resume false.
                            if (context.getString("command") == "hold" &&
                                context.getLong("command_version") > context.getLong("app_ack"))
                                ackCommand(context, false)
                        }
                        "RELEASED" -> {
                            // Marks the first time this process sees the release, so the upload
                            // drain sends the final projection.
                            if (oldState != ExamState.RELEASED)
                                terminalProjectionPending = true
                            store.transition(ExamState.RELEASED)
                            if (::face.isInitialized) face.stop()
                            // Lock task is ended on release; a failure to stop it is ignored.
                            if (lock() != ActivityManager.LOCK_TASK_MODE_NONE) try { stopLockTask() }
                            catch (_: Exception) {}
                            if (context.getLong("command_version") > context.getLong("app_ack"))
                                ackCommand(context, false)
                        }
                        "ACTIVE" -> {
                            // Admission requires that this request carried activate, that no hold
                            // happened since it was sent, that readiness still holds and that the
                            // device was in PREFLIGHT. Otherwise a PREFLIGHT device enters ACTIVE
                            // and holds at once, and the reason separates an interrupted admission
                            // from a re-entry.
                            if (activateRequested && started == epoch && readiness().ready &&
                                oldState == ExamState.PREFLIGHT) {
                                store.transition(ExamState.ACTIVE)
                                web.loadUrl("${profile.moodleOrigin}/local/satya/index.php")
                            } else if (oldState == ExamState.PREFLIGHT) {
                                store.transition(ExamState.ACTIVE)
                                hold(
                                    if (activateRequested) "admission_interrupted"
                                    else "process_reentry"
                                )
                            }
                        }
                    }
                    // A newer resume command is acknowledged only from HELD with no readiness
                    // blocker. Otherwise the student is told what still blocks it, and the command
                    // stays unacknowledged for a later sync.
                    if (context.getString("command") == "resume" &&
                        context.getLong("command_version") > context.getLong("app_ack")) {
                        if (store.state() == ExamState.HELD) {
                            val blocker = readiness().blocker()
                            if (blocker == null) ackCommand(context, true) else promptRecovery(blocker)
                        }
                    }
                    flushUploads()
                } }
            } catch (_: Exception) {
                // A request failure keeps local events queued; a clock jump flagged by the client
                // additionally holds the session once and clears the flag.
                main.post { if (!closed) guard {
                    if (client.clockJump) {
                        client.clearClockJump()
                        hold("clock_recovery")
                    }
                    message = "Belum menerima lease valid. Event lokal dipertahankan; periksa koneksi atau pengawas."
                } }
            }
            } finally {
                // Runs even on failure; the retry post replays one sync() with the latest state.
                if (activateRequested) activation = false
                syncing.set(false)
                if (retry.getAndSet(false)) main.post { sync() }
            }
        }
    }

    // Tells the student what still blocks a granted resume; pinning and camera
    // are retried at most every 10 seconds.
    private fun promptRecovery(blocker: Blocker) {
        // The when is exhaustive without an else, so every Blocker value must have its own message
        // here.
        message = when (blocker) {
            Blocker.PINNING -> "Pengawas mengizinkan lanjut. Ketuk PIN untuk menyematkan layar, lalu kembali ke soal."
            Blocker.CAMERA -> "Pengawas mengizinkan lanjut. Kamera belum siap: ketuk Siapkan kamera, lalu tunggu sebentar."
            Blocker.DND -> "Pengawas mengizinkan lanjut. Nyalakan Jangan Ganggu untuk kembali ke soal."
            Blocker.MULTI_WINDOW -> "Pengawas mengizinkan lanjut. Tutup layar terbagi atau jendela tambahan untuk kembali ke soal."
            Blocker.OVERLAY -> "Pengawas mengizinkan lanjut. Izin tampilan di atas aplikasi lain belum aktif; minta bantuan pengawas."
        }
        val now = SystemClock.elapsedRealtime()
        // lastPinPrompt is shared by the pinning and camera retries, so a camera attempt also
        // delays the next pin attempt; example: a prompt at 20000 ms blocks the next one until
        // after 30000 ms.
        if (now - lastPinPrompt > 10_000) {
            if (blocker == Blocker.PINNING && lock() != ActivityManager.LOCK_TASK_MODE_PINNED) {
                lastPinPrompt = now; try { startLockTask() } catch (_: Exception) {}
            }
            if (blocker == Blocker.CAMERA) {
                lastPinPrompt = now
                if (checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) prepareCamera()
                else message = "Pengawas mengizinkan lanjut. Izin kamera belum diberikan: ketuk Siapkan kamera, atau minta bantuan pengawas membuka Setelan aplikasi."
            }
        }
        render()
    }
    /**
     * Acknowledges a server command on the control executor, sending its version, readiness and
     * evidence counts. For a resume, ResumePolicy.decide() weighs the gate, the current state, the
     * epoch at call time against now, and resumability, and returns ACTIVATE, REASSERT_HOLD or
     * KEEP.
     */
    private fun ackCommand(c: JSONObject, resume: Boolean) {
        val started = epoch
        val controlsAtRequest = controls()
        val beforeElapsed = SystemClock.elapsedRealtime()
        control.execute {
            try {
                val payload = JSONObject()
                    .put("command_version", c.getLong("command_version"))
                    .put("readiness", controlsAtRequest)
                    .put("evidence_pending", store.uploadCount())
                    .put("evidence_quarantined", store.quarantineCount())
                val context = client.request(c, "ack", payload)
                main.post { if (!closed) guard {
                    store.adopt(context)
                    // A non-resume ack that leaves the session RELEASED marks the terminal
                    // projection for upload.
                    if (!resume && store.state() == ExamState.RELEASED)
                        terminalProjectionPending = true
                    if (resume) when (ResumePolicy.decide(
                        context.getBoolean("gate"), store.state(), started,
                        epoch, readiness().resumable
                    )) {
                        ResumeDecision.ACTIVATE -> {
                            // Set the lease deadline before entering ACTIVE so the
                            // monitor sees a valid lease.
                            deadline = beforeElapsed +
                                (context.getLong("valid_until") -
                                    context.getLong("server_time")) * 1_000
                            store.transition(ExamState.ACTIVE)
                            // Reloads when the WebView is already on a capturable attempt page;
                            // otherwise it opens the attempt by ID, or the start page when there
                            // is no attempt.
                            if (routes.capture(web.url.orEmpty(),
                                    context.optLong("attempt_id"))) web.reload()
                            else if (context.optLong("attempt_id") > 0)
                                web.loadUrl("${profile.moodleOrigin}/mod/quiz/attempt.php?attempt=${context.getLong("attempt_id")}")
                            else web.loadUrl("${profile.moodleOrigin}/local/satya/index.php")
                            telemetry("operator_resume")
                        }
                        ResumeDecision.REASSERT_HOLD -> hold("resume_interrupted", true)
                        ResumeDecision.KEEP -> Unit
                    }
                    render()
                } }
            } catch (_: Exception) {
                // An unknown resume ack outcome reasserts the hold.
                if (resume) main.post {
                    if (!closed) guard {
                        // Only a session still in HELD reasserts, with force as in REASSERT_HOLD.
                        if (store.state() == ExamState.HELD) hold("resume_ack_unknown", true)
                    }
                }
            }
        }
    }

    /**
     * Builds the signal record on the calling thread and queues it as a signed envelope on the
     * evidence executor. It does nothing unless the context is paired and approved, the activity
     * is open and TransferPolicy.collect() accepts the state. A queuing failure holds an ACTIVE
     * session as telemetry_queue_full.
     */
    private fun telemetry(reason: String) {
        val c = store.context() ?: return
        if (c.optString("pairing") != "APPROVED" || closed) return
        if (!TransferPolicy.collect(store.state())) return
        val signals = controls().put("debug_build", BuildConfig.DEBUG)
            .put("capture_queue_bytes", store.queuedBytes())
            .put("battery_percent", getSystemService(BatteryManager::class.java)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .put("charging", getSystemService(BatteryManager::class.java).isCharging)
            .put("thermal_status", getSystemService(PowerManager::class.java).currentThermalStatus)
            .put("clock_delta_seconds", client.clockDeltaSeconds)
            .put("quarantine_count", store.quarantineCount())
        val state = store.state().name
        evidence.execute {
            try {
                val id = UUID.randomUUID().toString()
                // Sequence numbers come from one store counter per session, shared by telemetry
                // and both capture kinds.
                val seq = store.counter("hub:${c.getLong("session_id")}")
                // The reason is capped at 100 characters before the record is signed.
                val envelope = identity.envelope(
                    baseRecord(c, id, seq, "telemetry", state)
                        .put("reason", reason.take(100))
                        .put("signals", signals)
                )
                // Telemetry is queued without a file, so flushUploads() sends the envelope alone.
                store.queue(
                    id, seq, c.getLong("session_id"), c.getLong("generation"),
                    "telemetry", envelope, "", 0
                )
                main.post { flushUploads() }
            } catch (_: Exception) { main.post { if (!closed) guard { if (active()) hold("telemetry_queue_full") } } }
        }
    }

    /**
     * Common fields of every evidence record: site, session, quiz, generation, device fingerprint,
     * record ID and sequence, kind, app version, client time and state; secure_flag is a literal
     * true.
     */
    private fun baseRecord(c: JSONObject, id: String, seq: Long, kind: String, state: String) =
        JSONObject()
            .put("site_id", profile.siteId)
            .put("session_id", c.getLong("session_id"))
            .put("quizid", c.getLong("quizid"))
            .put("generation", c.getLong("generation"))
            .put("device_hash", identity.fingerprint)
            .put("id", id)
            .put("seq", seq).put("kind", kind).put("source", "android_app")
            .put("app_version_code", BuildConfig.VERSION_CODE)
            .put("occurred_at", client.now()).put("state", state).put("secure_flag", true)

    // Draws the exam WebView into a scaled PNG with a session banner and queues
    // it as evidence.
    private fun capture(trigger: String) {
        val c = store.context() ?: return
        // Skips unless ACTIVE and ready, capture is enabled, no capture is running, the URL is a
        // capturable attempt page and the WebView has been laid out.
        if (!active() || !readiness().ready || !c.optBoolean("capture_enabled") ||
            captureBusy || !routes.capture(web.url.orEmpty(), c.optLong("attempt_id")) ||
            web.width < 1 || web.height < 1) return
        captureBusy = true
        val started = epoch
        val sourceWidth = web.width
        val sourceHeight = web.height
        // Scales down to fit 960 by 1920 and never scales up. Example: a 1080 x 2200 view gives
        // min(0.889, 0.873) = 0.873, so the bitmap is 942 x 1920.
        val scale = min(960f / sourceWidth, 1_920f / sourceHeight).coerceAtMost(1f)
        val width = (sourceWidth * scale).toInt().coerceAtLeast(1)
        val height = (sourceHeight * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Drawing stays on the main thread, where views must be accessed; only compression and
        // storage move to the evidence executor.
        canvas.save(); canvas.scale(scale, scale); web.draw(canvas); canvas.restore()
        val paint = Paint().apply {
            color = 0xC0253B53.toInt(); textSize = 14f; isAntiAlias = true
        }
        // A 24 px translucent band at the top carries the session, generation and client time in
        // white text.
        canvas.drawRect(0f, 0f, width.toFloat(), 24f, paint)
        paint.color = Color.WHITE
        canvas.drawText(
            "SATYA session ${c.getLong("session_id")} / gen ${c.getLong("generation")} / ${client.now()}",
            8f, 17f, paint
        )
        evidence.execute {
            try {
                var currentWidth = width; var currentHeight = height
                var buffer = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)
                var bytes = buffer.toByteArray()
                // From a width of 942 the steps go 706, 529, 396, 297, 222; the loop stops once
                // the width reaches 240 or less, and a PNG still over the limit then fails the
                // require below. Each step scales the original bitmap, not the previous result.
                while (bytes.size > 512 * 1024 && currentWidth > 240) {
                    // Shrink the source bitmap until the PNG fits in 512 KiB.
                    currentWidth = (currentWidth * .75f).toInt().coerceAtLeast(1)
                    currentHeight = (currentHeight * .75f).toInt().coerceAtLeast(1)
                    val scaled = Bitmap.createScaledBitmap(bitmap, currentWidth, currentHeight, true)
                    buffer = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, buffer)
                    scaled.recycle(); bytes = buffer.toByteArray()
                }
                // A failure here reaches the catch, which holds the session as capture_gap.
                require(bytes.size <= 512 * 1024)
                // Re-check after compression; a hold may have happened meanwhile.
                if (closed || started != epoch ||
                    store.state() != ExamState.ACTIVE) return@execute
                val id = UUID.randomUUID().toString()
                val seq = store.counter("hub:${c.getLong("session_id")}")
                // The file is named after the record ID, so queue rows and files match; AtomicFile
                // keeps companion files while writing, which bootstrap() matches by stripping .bak
                // and .new.
                val image = File(imageDir, "$id.png")
                val atomic = AtomicFile(image)
                val stream = atomic.startWrite()
                try { stream.write(bytes); atomic.finishWrite(stream) }
                catch (e: Exception) { atomic.failWrite(stream); throw e }
                // The hash covers the exact PNG bytes that were written.
                val envelope = identity.envelope(
                    baseRecord(c, id, seq, "exam_viewport_png", "ACTIVE")
                        .put("sha256", DeviceIdentity.hash(bytes))
                        .put("attempt_id", c.getLong("attempt_id"))
                        .put("backend", "view_draw").put("trigger", trigger)
                        .put("width", currentWidth).put("height", currentHeight)
                )
                // Queue only if still active in the same epoch; otherwise drop the file.
                if (closed || !foreground || started != epoch || !active()) {
                    image.delete(); return@execute
                }
                try {
                    store.queue(
                        id, seq, c.getLong("session_id"), c.getLong("generation"),
                        "exam_viewport_png", envelope, image.absolutePath, bytes.size
                    )
                } catch (e: Exception) { image.delete(); throw e }
                main.post { if (!closed) { uploadMessage = "Capture $trigger diantrekan."; render(); flushUploads() } }
            } catch (_: Exception) {
                main.post { if (!closed) guard { hold("capture_gap") } }
            } finally {
                // The bitmap is recycled on every path, and captureBusy is cleared on the main
                // thread, where it was set.
                bitmap.recycle(); main.post { captureBusy = false }
            }
        }
    }

    /**
     * Prepares the front camera only when a non-released session enables face photos and the
     * activity is in the foreground, and only after the notice is ticked or the HELD session was
     * already admitted. When the camera permission is missing it requests it first; the permission
     * callback calls back here on a grant.
     */
    private fun prepareCamera() {
        val c = store.context() ?: return
        if (store.state() == ExamState.RELEASED || !c.optBoolean("face_photo_enabled") ||
            !foreground) return
        // An already admitted session in HELD may prepare the camera without a
        // fresh tick of the notice.
        val restoredResume = store.state() == ExamState.HELD &&
            c.optBoolean("admitted")
        if (!notice.isChecked && !restoredResume) {
            message = "Baca dan setujui pemberitahuan foto sebelum menyiapkan kamera."
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermission.launch(Manifest.permission.CAMERA)
            return
        }
        face.prepare()
    }

    /**
     * Takes a front-camera photo when ACTIVE, in the foreground, ready, enabled and on a
     * capturable page. The checks, including the epoch comparison, are repeated in the camera
     * callback, on the evidence thread before writing and again before queuing, so a hold at any
     * point drops the photo.
     */
    private fun captureFace(trigger: String) {
        val c = store.context() ?: return
        if (!active() || !foreground || !readiness().ready ||
            !c.optBoolean("face_photo_enabled") ||
            !routes.capture(web.url.orEmpty(), c.optLong("attempt_id"))) return
        val started = epoch
        face.take { bytes, width, height ->
            if (closed || !foreground || !active() || started != epoch) return@take
            evidence.execute {
                try {
                    if (closed || !foreground || !active() || started != epoch) return@execute
                    val id = UUID.randomUUID().toString()
                    val seq = store.counter("hub:${c.getLong("session_id")}")
                    // Stored with a .face extension in the same directory as screen captures, so
                    // bootstrap() prunes it the same way.
                    val image = File(imageDir, "$id.face")
                    val atomic = AtomicFile(image)
                    val stream = atomic.startWrite()
                    try { stream.write(bytes); atomic.finishWrite(stream) }
                    catch (e: Exception) { atomic.failWrite(stream); throw e }
                    val envelope = identity.envelope(
                        baseRecord(c, id, seq, "face_photo_jpeg", "ACTIVE")
                            .put("attempt_id", c.getLong("attempt_id"))
                            .put("notice_revision", c.getString("notice_revision"))
                            .put("sha256", DeviceIdentity.hash(bytes))
                            .put("backend", "camera2_front")
                            .put("trigger", trigger)
                            .put("width", width)
                            .put("height", height)
                    )
                    if (closed || !foreground || started != epoch || !active()) {
                        image.delete(); return@execute
                    }
                    try {
                        store.queue(
                            id, seq, c.getLong("session_id"), c.getLong("generation"),
                            "face_photo_jpeg", envelope, image.absolutePath, bytes.size
                        )
                    } catch (e: Exception) { image.delete(); throw e }
                    main.post { flushUploads() }
                } catch (_: Exception) {
                    // Any failure to write, sign or queue holds the session as face_capture_gap.
                    main.post { if (!closed) guard { hold("face_capture_gap") } }
                }
            }
        }
    }

    /**
     * Drains the upload queue on the evidence executor. It refreshes the status when needed, sends
     * a changed projection, then uploads each pending item with a hub grant from a matching
     * status, quarantining expired, missing or permanently rejected items. For a released session
     * it also reports the quarantine count once. A failed drain schedules the next attempt through
     * TransferPolicy.delayMillis() and keeps the remaining items.
     */
    private fun flushUploads() {
        if (closed || fatal) return
        val snapshot = store.context() ?: return
        // Requires approved pairing and an expired backoff delay.
        if (snapshot.optString("pairing") != "APPROVED" ||
            SystemClock.elapsedRealtime() < nextUploadAt) return
        val released = store.state() == ExamState.RELEASED
        // A released session with an empty queue, no pending terminal projection and no unreported
        // quarantine has nothing left to send.
        if (released && store.uploadCount() == 0L &&
            !terminalProjectionPending && (store.quarantineCount() == 0L ||
            reportedTerminalGap)) return
        // Nothing to do when the queue is empty and the projection was already
        // sent, unless a released session still has an unreported quarantine gap.
        val projection = snapshot.optJSONObject("projection")?.toString().orEmpty()
        if (store.uploadCount() == 0L && projection == projected) {
            if (!released || (store.quarantineCount() == 0L || reportedTerminalGap)) return
        }
        if (!uploading.compareAndSet(false, true)) return
        evidence.execute {
            // Example: a released session with 3 queued items fetches a fresh status, while an
            // ACTIVE session with items reuses the snapshot read on the main thread.
            try {
                // Only released terminal sessions need a fresh status for projection.
                // Active/HELD queue drain uses the snapshot.
                val fresh = if (released &&
                    (store.uploadCount() > 0L || (store.quarantineCount() > 0L &&
                        !reportedTerminalGap)))
                    client.request(snapshot, "status") else snapshot
                // Send a new projection before uploading evidence.
                val latestProjection = fresh.optJSONObject("projection")?.toString().orEmpty()
                if (latestProjection.isNotEmpty() && latestProjection != projected) {
                    client.project(requireNotNull(fresh.optJSONObject("projection")))
                    projected = latestProjection
                }
                // Cleared once this point is reached, even when no projection was present.
                terminalProjectionPending = false
                for (item in store.pendingUploads()) {
                    try {
                        // An item from another session or generation fetches a status scoped to
                        // that pair, which costs one extra request per such item.
                        val attemptContext = if (item.getLong("session_id") == fresh.getLong("session_id") &&
                            item.getLong("generation") == fresh.getLong("generation")) fresh else {
                            val scoped = JSONObject(fresh.toString())
                                .put("session_id", item.getLong("session_id"))
                                .put("generation", item.getLong("generation"))
                            client.request(scoped, "status")
                        }
                        // Without a hub grant, stop draining and retry later.
                        if (!attemptContext.has("hub_grant")) break
                        // Evidence older than a day is quarantined instead of uploaded.
                        val envelope = JSONObject(String(Base64.decode(
                            item.getJSONObject("envelope").getString("payload"), Base64.URL_SAFE)))
                        // The envelope payload is URL-safe Base64 JSON; occurred_at is compared,
                        // in the units of client.now(), with a cutoff 24 * 3600 = 86400 below the
                        // current value.
                        if (envelope.optLong("occurred_at") < client.now() - 24 * 3_600) {
                            store.quarantine(item.getString("id"), "evidence_expired", client.now())
                            continue
                        }

                        // A per-session status may carry a newer projection.
                        if (attemptContext.has("projection") &&
                            attemptContext.getJSONObject("projection").toString() != projected) {
                            client.project(attemptContext.getJSONObject("projection"))
                            projected = attemptContext.getJSONObject("projection").toString()
                        }
                        // A blank path marks a record without a file, such as telemetry, which
                        // uploads with a null image.
                        val path = item.getString("path").takeIf { it.isNotBlank() }
                        val image = path?.let { File(it) }
                        if (image != null && !image.exists()) {
                            // A missing source file can never upload; quarantine it
                            // instead of deleting the row.
                            store.quarantine(item.getString("id"), "evidence_file_missing", client.now())
                            continue
                        }
                        // The file is read through AtomicFile and sent as unwrapped Base64.
                        val image64 = image?.let { Base64.encodeToString(AtomicFile(it).readFully(), Base64.NO_WRAP) }
                        client.upload(item, attemptContext.getJSONObject("hub_grant"), image64)
                        // The row is acknowledged before the file is deleted, so an interruption
                        // in between leaves an orphan file for bootstrap() to prune rather than a
                        // row without its file.
                        store.ackUpload(item.getString("id"))
                        image?.delete()
                    } catch (e: HttpFailure) {
                        // HTTP failures that are not quarantined, and every other exception, leave
                        // the loop and end the drain with backoff.
                        if (TransferPolicy.disposition(e.status, e.reason) ==
                            UploadDisposition.QUARANTINE) {
                            // Permanent failures quarantine the item; others abort the drain.
                            store.quarantine(item.getString("id"), e.reason, client.now())
                        } else throw e
                    }
                }
                // Reports the quarantine gap through an ack carrying the pending and quarantined
                // counts, at most once per process.
                if (released && store.quarantineCount() > 0L &&
                    !reportedTerminalGap) {
                    client.request(fresh, "ack", JSONObject()
                        .put("command_version", fresh.optLong("command_version"))
                        .put("evidence_pending", store.uploadCount())
                        .put("evidence_quarantined", store.quarantineCount()))
                    reportedTerminalGap = true
                }
                // Also reached when the loop stopped early for lack of a hub grant, so that case
                // resets the backoff too.
                uploadFailures = 0; nextUploadAt = 0
                main.post {
                    if (!closed) {
                        uploadMessage = "Hub ACK; antrean ${store.uploadCount()} / karantina ${store.quarantineCount()}."
                        render()
                    }
                }
            } catch (e: Exception) {
                val now = SystemClock.elapsedRealtime()
                // Example: the third consecutive failure passes 2 to delayMillis(), together with
                // the Retry-After seconds from an HTTP failure, or 0 otherwise.
                uploadFailures++
                nextUploadAt = now +
                    TransferPolicy.delayMillis(
                        uploadFailures - 1,
                        (e as? HttpFailure)?.retryAfterSeconds ?: 0
                    )
                main.post {
                    if (!closed) {
                        uploadMessage = "Hub belum ACK; bukti dipertahankan, retry dengan jeda. Karantina ${store.quarantineCount()}."
                        render()
                    }
                }
            } finally {
                uploading.set(false)
            }
        }
    }

}
