package id.jta.satya

import android.view.ViewTreeObserver
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Runs bootstrap once, after the loading view has been drawn for the first time.
class MainActivityDrawListener(private val drawn: Ref.BooleanRef, private val activity: MainActivity, private val loading: TextView) : ViewTreeObserver.OnDrawListener {
    override fun onDraw() {
        if (drawn.element) return
        drawn.element = true
        activity.main.post { finishDraw(loading, this, activity) }
    }

    companion object {
        fun finishDraw(view: TextView, listener: MainActivityDrawListener, activity: MainActivity) {
            if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnDrawListener(listener)
            if (!activity.closed) activity.bootstrap()
        }
    }
}
