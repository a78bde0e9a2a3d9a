// Stand-in for the system WebView's view under Robolectric (not SATYA code): Robolectric's WebView
// has no renderer and stays 0 × 0; this one takes the size and frame its parent gives, as the real
// view does. Registered in robolectric.properties.
package id.jta.satya.stub

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(WebView::class)
class WebViewStandIn : ShadowWebView() {
    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        ReflectionHelpers.callInstanceMethod<Unit>(View::class.java, realView, "setMeasuredDimension",
            ClassParameter.from(Int::class.java, View.getDefaultSize(0, widthMeasureSpec)),
            ClassParameter.from(Int::class.java, View.getDefaultSize(0, heightMeasureSpec)))
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        mapOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom)
            .forEach { (name, value) -> ReflectionHelpers.setField(View::class.java, realView, name, value) }
        return true
    }
}
