// The start command of the README (not a test): brings up the stand-in Moodle plugin and hub,
// launches MainActivity under Robolectric as Android would, runs it for some seconds, then prints
// the texts on screen and writes target/satya-start.png.
package id.jta.satya.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SatyaStart {
    @Test
    fun start() {
        StandIns().use {
            val activity = SatyaHost.launch().get()
            SatyaHost.run(System.getProperty("satya.seconds", "4").toLong() * 1_000)
            val screen = activity.window.decorView
            println("---- SATYA screen ----")
            SatyaHost.texts(screen).forEach { println(it) }
            try {
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(bitmap))
                File("target/satya-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- screen written to target/satya-start.png ----")
            } catch (e: Exception) {
                println("---- no screenshot: $e ----")
            }
        }
    }
}
