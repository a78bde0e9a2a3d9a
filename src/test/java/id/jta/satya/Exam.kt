/*
 * A shared Robolectric harness runs the real MainActivity beside the scripted servers and drives
 * it the way the student, the host and the operator would. `site` changes the packaged
 * satya-site.json by writing the altered JSON into a temporary zip and adding it as an asset path.
 * Exam starts the servers, runs the subclass's `prepare` while the app is not yet launched, then
 * launches it and waits until the placeholder text is gone. Helpers find views by walking the
 * tree, post operator actions to operator.php over HTTP, and advance the main looper. `paired` and
 * `active` chain these helpers in the order the app needs: login, the pairing request, operator
 * approval, then pinning, DND, a ticked notice and Mulai.
 */
package id.jta.satya

import android.app.ActivityManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import id.jta.satya.stub.SatyaHost
import id.jta.satya.stub.StandIns
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Ships the site profile with `change` applied, as a new build would. */
fun site(change: JSONObject.() -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    // Starts from the profile as currently packaged, so `change` only adds or replaces keys.
    val json = JSONObject(app.assets.open("satya-site.json").bufferedReader().readText()).apply(change)
    val apk = File.createTempFile("site", ".apk").apply { deleteOnExit() }
    // The entry sits under assets/, so the added path exposes it under the same name the app
    // opens.
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/satya-site.json")); it.write(json.toString().toByteArray()) }
    // The zip is deleted only when the JVM exits, so it stays readable for the whole run.
    app.assets.addAssetPath(apk.path)
}

/** A started app beside the stand-in servers, driven as the student, the host and the operator would. */
@RunWith(RobolectricTestRunner::class)
abstract class Exam {
    lateinit var servers: StandIns
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Lazy, so the store is opened on the launched activity and only when a case first uses it.
     */
    val store by lazy { SessionStore(activity) }
    /**
     * Takes the last value in the server's session map; cases that pair once have only one.
     */
    val session get() = servers.moodle.read { servers.moodle.sessions.values.last() }

    @Before
    fun start() {
        // The servers must exist before `prepare`, since overrides such as StartTest read
        // servers.profile there.
        servers = StandIns()
        prepare()
        controller = SatyaHost.launch()
        // Returns once the placeholder text has been replaced by the control screen or an error
        // screen.
        await { screen() != "Menyiapkan SATYA…" }
    }

    /** Runs before the launch, with the app installed but not started. */
    open fun prepare() = Unit

    @After
    fun stop() {
        // Runs the activity through pause, stop and destroy before the servers close.
        controller.pause().stop().destroy()
        servers.close()
    }

    /**
     * Every visible text, one per line. It feeds the `contains` checks and serves as the failure
     * message.
     */
    fun screen() = SatyaHost.texts(activity.window.decorView).joinToString("\n")

    /**
     * SatyaHost.run is given up to 15,000 ms for `done`; on failure the assertion prints what the
     * screen showed.
     */
    fun await(done: () -> Boolean) = assertTrue(screen(), SatyaHost.run(15_000, done))

    /** Runs the main looper `seconds` ahead, as the monitor sees time pass. */
    fun pass(seconds: Long) = repeat(seconds.toInt()) {
        // Each step idles one second of main-looper time and then gives background work 100 ms.
        // pass(5) makes five such steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        SatyaHost.run(100)
    }

    /**
     * Depth-first search that tests the root before its children and returns the first match in
     * child order.
     */
    fun <T : View> find(type: Class<T>, root: View = activity.window.decorView, match: (T) -> Boolean = { true }): T? = when {
        // `match` is called only on views of the requested type.
        type.isInstance(root) && match(type.cast(root)) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(type, root.getChildAt(it), match) }
        else -> null
    }

    /**
     * Needs an exact text match and throws NullPointerException when no button has that label.
     */
    fun tap(label: String) = find(Button::class.java) { it.text == label }!!.performClick()

    val web get() = find(WebView::class.java)!!
    val notice get() = find(CheckBox::class.java)!!

    /** Logs in at the stand-in Moodle and leaves its cookie where the WebView would. */
    fun login(): String {
        val connection = URL("${servers.profile.moodleOrigin}/login/index.php").openConnection() as HttpURLConnection
        // Redirects are not followed, so Set-Cookie is read from the login reply itself.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.outputStream.use { it.write("username=siswa&password=rahasia".toByteArray()) }
        // Keeps only "name=value" and drops the attributes after the first ';'.
        val cookie = connection.getHeaderField("Set-Cookie").substringBefore(';')
        connection.disconnect()
        // Puts the cookie in CookieManager for the Moodle origin, where the app looks for the
        // WebView's login.
        CookieManager.getInstance().setCookie(servers.profile.moodleOrigin, cookie)
        return cookie
    }

    /** The supervisor's action at the stand-in Moodle. */
    fun operator(action: JSONObject): JSONObject {
        val connection = URL("${servers.profile.moodleOrigin}/local/satya/operator.php").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(action.toString().toByteArray()) }
        // The operator reply is parsed as JSON; a reply that is not JSON throws here.
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
    }

    /**
     * The action is aimed at the newest session on the server.
     */
    fun operator(action: String) = operator(JSONObject().put("action", action).put("session_id", session.id))

    /**
     * Keys in `values` follow the fixed ones in mapOf, so one of them with the same key, such as
     * quizid, replaces the fixed value.
     */
    fun policy(vararg values: Pair<String, Any>) = operator(JSONObject(mapOf("action" to "policy", "quizid" to 1, *values)))

    /**
     * Sets the shadow's lock-task state, which the app reads as pinned or not.
     */
    fun pinned(on: Boolean = true) = shadowOf(activity.getSystemService(ActivityManager::class.java))
        .setLockTaskModeState(if (on) ActivityManager.LOCK_TASK_MODE_PINNED else ActivityManager.LOCK_TASK_MODE_NONE)

    /**
     * DND on means the priority-only interruption filter; off means all interruptions.
     */
    fun dnd(on: Boolean = true) = activity.getSystemService(NotificationManager::class.java).setInterruptionFilter(
        if (on) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL)

    fun paired() {
        login()
        tap("Hubungkan")
        await { screen().contains("Tunjukkan fingerprint") }
        // Approval happens at the server; the pass that follows gives the app's polling time to
        // pick it up.
        operator("approve")
        pass(5)
        await { screen().contains("Pairing disetujui.") }
    }

    fun active() {
        paired()
        // Pinning and DND come before the notice tick and Mulai, the order
        // mulaiAdmitsOnlyAReadyTickedSession shows is required.
        pinned(); dnd()
        notice.isChecked = true
        tap("Mulai")
        await { store.state() == ExamState.ACTIVE }
    }

    fun held(reason: String) = await {
        // The local state and the server's session must both be HELD, and the server's events must
        // name `reason`.
        store.state() == ExamState.HELD && servers.moodle.read { session.state == "HELD" && session.events.toString().contains(reason) }
    }
}
