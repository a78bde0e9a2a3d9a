/*
 * The first draw posts work to activity.main, and only that posted task detaches the listener and
 * then calls bootstrap, skipping bootstrap if the activity is closed.
 */
package id.jta.satya

import android.view.ViewTreeObserver
import android.widget.TextView

// Runs bootstrap once, after the loading view has been drawn for the first time.
class MainActivityDrawListener(private val activity: MainActivity, private val loading: TextView) : ViewTreeObserver.OnDrawListener {
    private var drawn = false

    override fun onDraw() {
        if (drawn) return
        // Set before posting so that draws arriving before the posted removal runs do nothing.
        drawn = true
        // Removal is posted because a draw listener cannot be removed from inside onDraw.
        activity.main.post { finishDraw(loading, this, activity) }
    }

    companion object {
        fun finishDraw(view: TextView, listener: MainActivityDrawListener, activity: MainActivity) {
            // A dead observer throws on removal, so it is only touched while alive.
            if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnDrawListener(listener)
            if (!activity.closed) activity.bootstrap()
        }
    }
}
