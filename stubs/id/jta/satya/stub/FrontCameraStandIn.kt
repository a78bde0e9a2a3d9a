// Stand-in for the device's front camera under Robolectric (not SATYA code): the camera service
// lists one front camera, and a still capture sends one JPEG frame of a single colour into the
// capture's ImageReader, as the camera hardware would. Registered in robolectric.properties.
package id.jta.satya.stub

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import android.util.Size
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class FrontCameraStandIn : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        image.graphics.apply { color = java.awt.Color(0x55, 0x60, 0x6B); fillRect(0, 0, 640, 480) }
        frame = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        request.targets.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        return super.capture(request, listener, handler)
    }

    /** The frame's JPEG bytes as the image's one plane. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class Frame : ShadowImageReader.ShadowSurfaceImage() {
        @field:RealObject
        lateinit var image: Image

        @Implementation
        fun getPlanes(): Array<Image.Plane> {
            val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", true, image.javaClass.classLoader)
                .getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
                .apply { isAccessible = true }
            return arrayOf(plane.newInstance(image, 0, 0, ByteBuffer.wrap(frame)) as Image.Plane)
        }
    }

    companion object {
        @Volatile private var frame = ByteArray(0)
        /** The camera HAL's format of JPEG streams. */
        private const val BLOB = 0x21

        /** Lists the front camera in the device's camera service. */
        fun install(context: Context) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, Size(640, 480)).addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
            shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
        }
    }
}
