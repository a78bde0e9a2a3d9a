// The host's part of a start under Robolectric, as Android does it (not SATYA code): the device key
// store at process start, the stand-in servers of this folder on this machine, the launcher activity
// through its lifecycle, its first frame, and the main looper in real time. Used by SatyaStart and
// the tests.
package id.jta.satya.stub

import android.Manifest
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.jta.satya.MainActivity
import id.jta.satya.SiteProfile
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class StandIns : AutoCloseable {
    val profile = SiteProfile.load(RuntimeEnvironment.getApplication())
    val moodle = MoodleStandIn(profile)
    val hub = HubStandIn(profile)

    override fun close() {
        moodle.close()
        hub.close()
    }
}

object SatyaHost {
    fun launch(): ActivityController<MainActivity> {
        AndroidKeyStoreStandIn.install()
        // Normal permissions are granted at install; the camera's is asked at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.HIDE_OVERLAY_WINDOWS)
        FrontCameraStandIn.install(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().windowFocusChanged(true)
        // Robolectric never draws a frame, so the host delivers the first one.
        controller.get().window.decorView.viewTreeObserver.dispatchOnDraw()
        return controller
    }

    /** Gives each camera preview the surface that the compositor would make when it is drawn. */
    fun compose(view: View) {
        if (view is TextureView && !view.isAvailable) {
            view.setSurfaceTexture(SurfaceTexture(false))
            view.surfaceTextureListener?.onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { compose(view.getChildAt(it)) }
    }

    /** Runs the paused main looper alongside real time until `done` holds or `millis` have passed. */
    fun run(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (done()) return true
            Thread.sleep(25)
        }
        return done()
    }

    /** The texts of the visible views, in screen order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
