/*
 * Runs the front camera through Camera2, showing a live preview on a TextureView and capturing
 * single stills that come back as upright JPEG bytes with their width and height. prepare asks for
 * the camera, and open starts once the texture exists: it picks the lens, builds the preview
 * surface and a JPEG ImageReader, opens the device, then configures a session and starts a
 * repeating preview, which sets ready and posts changed(true). take registers one pending callback
 * and fires a still capture; its JPEG is downscaled, rotated and re-encoded on the background
 * thread, then delivered on the main thread. A generation counter is bumped by open and stop, so
 * callbacks left over from an older attempt drop out, and stop tears everything down and reports
 * changed(false).
 */
package id.jta.satya

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

internal class FaceCamera(
    context: Context,
    private val view: TextureView,
    private val changed: (Boolean) -> Unit,
) {
    /**
     * The manager's open and session callbacks run on the main handler, while image decoding and
     * capture callbacks run on this background thread.
     */
    private val manager = context.getSystemService(CameraManager::class.java)
    private val thread = HandlerThread("satya-front-camera").apply { start() }
    private val handler = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var surface: Surface? = null
    /**
     * Degrees the sensor image must turn to appear upright in the device's natural orientation; it
     * is added to the display rotation when a still is processed.
     */
    private var sensorOrientation = 0
    private var afMode = CameraMetadata.CONTROL_AF_MODE_OFF

    /**
     * Volatile because the image listener reads it on the background thread; stop clears it, so
     * only prepare can restart the camera.
     */
    @Volatile
    private var requested = false
    /**
     * Keeps open from starting a second attempt while one is still running; it goes back to false
     * once the preview is running or stop is called.
     */
    private var opening = false

    /**
     * Each open attempt captures its own value as epoch, and work runs only while generation still
     * equals it.
     */
    @Volatile
    private var generation = 0

    @Volatile
    var ready = false
        private set

    /**
     * Ties a capture callback to the generation in which take was called, so a frame from a later
     * attempt cannot answer it.
     */
    private data class Pending(
        val epoch: Int,
        val done: (ByteArray, Int, Int) -> Unit,
    )

    /**
     * Holds at most one waiting capture; whoever wins compareAndSet owns it, which stops two
     * frames from both calling done.
     */
    private val callback = AtomicReference<Pending?>(null)

    init {
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int,
            ) {
                // When prepare ran before the texture existed, opening is put off until this
                // point.
                if (requested) open()
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int,
            ) = Unit

            // Returning true tells the TextureView it may release the SurfaceTexture; stop clears
            // requested, so a new texture does not reopen the camera without another prepare.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                stop()
                return true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit
        }
    }

    fun prepare() {
        requested = true
        open()
    }

    private fun open() {
        // It returns quietly if nobody asked for the camera, an attempt is under way, the preview
        // already runs, or there is no texture to draw into.
        if (!requested || opening || ready || !view.isAvailable) return
        opening = true
        val epoch = ++generation
        try {
            // Uses the first front-facing lens in the manager's list; if none exists, error throws
            // and the outer catch calls stop.
            val cameraId =
                manager.cameraIdList.firstOrNull { id ->
                    val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                    facing == CameraCharacteristics.LENS_FACING_FRONT
                } ?: error("Front camera unavailable")
            val characteristics = manager.getCameraCharacteristics(cameraId)
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val capabilities = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            // Continuous-picture autofocus is used only when the lens lists it, otherwise
            // autofocus is off; take uses the same mode.
            afMode =
                if (capabilities?.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) == true) {
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                } else {
                    CameraMetadata.CONTROL_AF_MODE_OFF
                }
            val map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: error("Camera outputs unavailable")
            val pictureSizes = map.getOutputSizes(ImageFormat.JPEG)
            // Picks the largest JPEG size with both sides at most 640, for example 640x480 over
            // 352x288; if every size is bigger, it falls back to the smallest.
            val picture =
                pictureSizes
                    .filter { it.width <= 640 && it.height <= 640 }
                    .maxByOrNull { it.width * it.height }
                    ?: pictureSizes.minBy { it.width * it.height }
            // Picks the preview size by the same rule, but falls back to a fixed 640x480 when no
            // listed size fits.
            val preview =
                map.getOutputSizes(SurfaceTexture::class.java)
                    .filter { it.width <= 640 && it.height <= 640 }
                    .maxByOrNull { it.width * it.height }
                    ?: Size(640, 480)

            // The buffer size has to be set before the Surface is built, so the preview stream
            // delivers the chosen size.
            view.surfaceTexture!!.setDefaultBufferSize(preview.width, preview.height)
            surface = Surface(view.surfaceTexture)
            reader = ImageReader.newInstance(picture.width, picture.height, ImageFormat.JPEG, 2)
            reader!!.setOnImageAvailableListener({ frameReader ->
                val frame = try { frameReader.acquireLatestImage() } catch (_: Exception) { null }
                try {
                    frame?.use { image ->
                        val next = callback.get() ?: return@setOnImageAvailableListener
                        // Drops the frame if the pending request belongs to another attempt or the
                        // camera was stopped since.
                        if (next.epoch != epoch || !requested || generation != epoch) return@setOnImageAvailableListener
                        if (!callback.compareAndSet(next, null)) return@setOnImageAvailableListener

                        // A JPEG image has a single plane that holds the whole compressed file.
                        val buffer = image.planes[0].buffer
                        val compressed = ByteArray(buffer.remaining())
                        buffer.get(compressed)
                        // Reading only the bounds gives the dimensions without allocating a
                        // bitmap.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(compressed, 0, compressed.size, bounds)
                        val decode =
                            BitmapFactory.Options().apply {
                                inSampleSize = 1
                                // Doubles the sample size until both sides fit. For example,
                                // 2592x1944 goes to 1296 at 2, then 648 at 4, which is still over
                                // 640, then 324x243 at 8.
                                while (
                                    bounds.outWidth / inSampleSize > 640 ||
                                    bounds.outHeight / inSampleSize > 640
                                ) {
                                    inSampleSize = max(2, inSampleSize * 2)
                                }
                            }
                        val decoded =
                            BitmapFactory.decodeByteArray(compressed, 0, compressed.size, decode)
                                ?: error("Camera decode")
                        // A null display is treated as no rotation.
                        val rotation =
                            when (view.display?.rotation) {
                                Surface.ROTATION_90 -> 90
                                Surface.ROTATION_180 -> 180
                                Surface.ROTATION_270 -> 270
                                else -> 0
                            }
                        // For example, sensor 270 plus display 90 gives 0, so no copy is made,
                        // while sensor 270 plus display 0 gives 270.
                        val degrees = (sensorOrientation + rotation) % 360
                        val bitmap =
                            if (degrees == 0) decoded else {
                                Bitmap.createBitmap(
                                    decoded,
                                    0,
                                    0,
                                    decoded.width,
                                    decoded.height,
                                    Matrix().apply { postRotate(degrees.toFloat()) },
                                    true,
                                ).also { decoded.recycle() }
                            }
                        // Re-encodes at quality 70 after scaling and rotating, so the reported
                        // width and height match the bytes.
                        val output = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)
                        val bytes = output.toByteArray()
                        val width = bitmap.width
                        val height = bitmap.height
                        bitmap.recycle()
                        // A result over 512 KiB throws here; the catch below then stops the
                        // camera, and done is never called.
                        check(bytes.size <= 512 * 1024) { "Camera frame too large" }
                        // The result is delivered on the main thread, and only if the same attempt
                        // is still active.
                        main.post {
                            if (requested && generation == epoch) next.done(bytes, width, height)
                        }
                    }
                } catch (_: Exception) {
                    // Any failure while processing the frame stops the camera. The generation
                    // check keeps a late failure from stopping a newer attempt.
                    main.post { if (generation == epoch) stop() }
                }
            }, handler)

            // Passing main as the handler runs the device callbacks below on the main thread.
            manager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // If the device opens after stop or a newer attempt, it is closed right
                        // away instead of being kept.
                        if (!requested || generation != epoch) {
                            camera.close()
                            return
                        }
                        device = camera
                        // Both the preview surface and the reader surface are declared up front,
                        // because a capture request may only target the session's configured
                        // outputs.
                        val outputs =
                            listOf(OutputConfiguration(surface!!), OutputConfiguration(reader!!.surface))
                        val configuration =
                            SessionConfiguration(
                                SessionConfiguration.SESSION_REGULAR,
                                outputs,
                                { command -> main.post(command) },
                                object : CameraCaptureSession.StateCallback() {
                                    override fun onConfigured(captureSession: CameraCaptureSession) {
                                        if (!requested || generation != epoch) {
                                            captureSession.close()
                                            return
                                        }
                                        session = captureSession
                                        try {
                                            val request =
                                                camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                                    addTarget(surface!!)
                                                    set(CaptureRequest.CONTROL_AF_MODE, afMode)
                                                }
                                            captureSession.setRepeatingRequest(request.build(), null, handler)
                                            // ready is set only after the repeating request was
                                            // accepted; take relies on device and session being
                                            // set by then.
                                            ready = true
                                            opening = false
                                            main.post { if (generation == epoch) changed(true) }
                                        } catch (_: Exception) {
                                            main.post { if (generation == epoch) stop() }
                                        }
                                    }

                                    override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                                        main.post { if (generation == epoch) stop() }
                                    }
                                },
                            )
                        camera.createCaptureSession(configuration)
                    }

                    // A disconnect or a device error closes the device and then resets all state
                    // through stop.
                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        main.post { if (generation == epoch) stop() }
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                        main.post { if (generation == epoch) stop() }
                    }
                },
                main,
            )
        } catch (_: Exception) {
            stop()
        }
    }

    /**
     * It does nothing unless the preview is ready and no other capture is still waiting. On
     * success, done receives the JPEG bytes, width and height on the main thread.
     */
    fun take(done: (ByteArray, Int, Int) -> Unit) {
        if (!ready) return
        val pending = Pending(generation, done)
        if (!callback.compareAndSet(null, pending)) return  // sudah ada capture yang masih menunggu — jangan timpa
        try {
            val request =
                device!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(reader!!.surface)
                    set(CaptureRequest.JPEG_QUALITY, 70.toByte())
                    set(CaptureRequest.CONTROL_AF_MODE, afMode)
                }
            session!!.capture(
                request.build(),
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureFailed(
                        captureSession: CameraCaptureSession,
                        request: CaptureRequest,
                        failure: CaptureFailure,
                    ) { main.post { if (generation == pending.epoch) stop() } }
                },
                handler,
            )
            // Watchdog: if the pending request of this attempt is still unclaimed after 8 seconds,
            // the camera is stopped. A frame that is consumed clears the callback, so a successful
            // capture never trips this.
            main.postDelayed({
                if (generation == pending.epoch && callback.get() === pending) {
                    stop()
                }
            }, 8_000)
        } catch (_: Exception) {
            // Clears the slot only if it still holds this request, leaving any other pending
            // request in place.
            callback.compareAndSet(pending, null)
            if (generation == pending.epoch) stop()
        }
    }

    /**
     * Bumping generation first makes every in-flight callback and posted task of older attempts a
     * no-op. The repeating request is stopped before the session and device close, and
     * changed(false) is reported even when nothing was open.
     */
    fun stop() {
        requested = false
        generation++
        ready = false
        opening = false
        callback.set(null)
        try { session?.stopRepeating() } catch (_: Exception) {}
        try { session?.close() } catch (_: Exception) {}
        session = null
        try { device?.close() } catch (_: Exception) {}
        device = null
        try { reader?.close() } catch (_: Exception) {}
        reader = null
        surface?.release()
        surface = null
        changed(false)
    }

    /**
     * quitSafely lets messages already queued on the background thread finish before the thread
     * ends.
     */
    fun destroy() {
        stop()
        thread.quitSafely()
    }
}
