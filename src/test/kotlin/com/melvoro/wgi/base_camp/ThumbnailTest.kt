package com.melvoro.wgi.base_camp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import com.melvoro.wgi.base_camp.FlutterSide.Companion.documentUri
import com.melvoro.wgi.base_camp.FlutterSide.Companion.mountCard
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var card: File
    private lateinit var app: FlutterSide

    @Before
    fun setUp() {
        card = temp.newFolder("CARD-0001")
        app = FlutterSide.start()
    }

    @After
    fun tearDown() = DataSource.setFileDescriptorTransform(null)

    /** A 1024x768 picture: red on the left half, blue on the right. */
    private fun picture(file: File): File {
        val bitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        Canvas(bitmap).drawRect(512f, 0f, 1024f, 768f, Paint().apply { color = Color.BLUE })
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    private fun thumbnail(path: String, type: String, storage: String) =
        app.call("Method.GET_THUMBNAIL", mapOf("path" to path, "type" to type, "storage" to storage))

    private fun decode(reply: Reply): Bitmap {
        val bytes = reply.value as ByteArray
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun isRed(color: Int) = Color.red(color) > 200 && Color.blue(color) < 60

    private fun isBlue(color: Int) = Color.blue(color) > 200 && Color.red(color) < 60

    @Test
    fun localImageIsScaledAndCropped() {
        val reply = thumbnail(picture(File(temp.root, "p.jpg")).path, "IMAGE", "LOCAL")
        val bytes = reply.value as ByteArray
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val thumb = decode(reply)
        assertEquals(512, thumb.width)
        assertEquals(384, thumb.height)
        assertTrue(isRed(thumb.getPixel(100, 192)))
        assertTrue(isBlue(thumb.getPixel(400, 192)))
    }

    @Test
    fun cardImageIsTurnedByItsExifOrientation() {
        val file = picture(File(card, "r.jpg"))
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val uuid = mountCard(card)
        val thumb = decode(thumbnail(documentUri(uuid, "r.jpg").toString(), "IMAGE", "CARD"))
        assertEquals(512, thumb.width)
        assertEquals(384, thumb.height)
        // Turned a quarter clockwise, the left (red) half is on top.
        assertTrue(isRed(thumb.getPixel(256, 20)))
        assertTrue(isBlue(thumb.getPixel(256, 360)))
    }

    private fun frame(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }

    private fun isPng(bytes: ByteArray) = bytes.copyOfRange(1, 4).contentEquals("PNG".toByteArray())

    @Test
    fun localVideoAnswersAPngFrame() {
        val video = File(temp.root, "v.mp4").apply { writeBytes(byteArrayOf(0)) }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addFrame(video.path, 1_000_000, frame(320, 240))
        val reply = thumbnail(video.path, "VIDEO", "LOCAL")
        assertTrue(isPng(reply.value as ByteArray))
        val thumb = decode(reply)
        assertEquals(320, thumb.width)
        assertEquals(Color.GREEN, thumb.getPixel(10, 10))
    }

    private val fdField = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

    /** The file that a descriptor reads, by which the stand-in decoder knows it. */
    private fun pathOf(fd: FileDescriptor) = File("/proc/self/fd/${fdField.getInt(fd)}").canonicalPath

    private fun openFiles() = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }

    @Test
    fun cardVideoAnswersItsFrameAtItsOwnSize() {
        File(card, "v.mp4").writeBytes(byteArrayOf(0))
        val uuid = mountCard(card)
        DataSource.setFileDescriptorTransform { fd, _ -> pathOf(fd) }
        // Robolectric's retriever looks for the frame at 1 us when getFrameAtTime is given no time.
        ShadowMediaMetadataRetriever.addFrame(File(card, "v.mp4").canonicalPath, 1, frame(1280, 720))
        val reply = thumbnail(documentUri(uuid, "v.mp4").toString(), "VIDEO", "CARD")
        assertTrue(isPng(reply.value as ByteArray))
        assertEquals(1280, decode(reply).width)
        assertFalse(File(card, "v.mp4").canonicalPath in openFiles())
    }

    @Test
    fun undecodablePathsAndUnknownTypes() {
        assertEquals(0, (thumbnail(File(temp.root, "none.jpg").path, "IMAGE", "LOCAL").value as ByteArray).size)
        val audio = thumbnail("x", "AUDIO", "LOCAL")
        assertEquals("error", audio.errorCode)
        assertTrue(audio.errorMessage!!.contains("AUDIO"))
        assertEquals("error", thumbnail("x", "IMAGE", "SERVER").errorCode)
    }

    @Test
    fun aLoadThatEndsLeavesTheNewerRequestForItsPathCancellable() {
        (listOf("v") + (1..4).map { "busy$it" }).forEach { File(card, "$it.mp4").writeBytes(byteArrayOf(0)) }
        val uuid = mountCard(card)
        val started = Semaphore(0)
        val video = Semaphore(0)
        val others = Semaphore(0)
        // Each load waits at the card's descriptor until the test lets it go on.
        DataSource.setFileDescriptorTransform { fd, _ ->
            pathOf(fd).also { started.release(); (if (it.endsWith("/v.mp4")) video else others).acquireUninterruptibly() }
        }
        val path = documentUri(uuid, "v.mp4").toString()
        fun load(name: String) = app.send("Method.GET_THUMBNAIL", mapOf("path" to documentUri(uuid, name).toString(), "type" to "VIDEO", "storage" to "CARD"))
        val first = load("v.mp4")
        val busy = (1..4).map { load("busy$it.mp4") }
        assertTrue(started.tryAcquire(4, 10, TimeUnit.SECONDS))
        // Asked again while the first load runs: the newer request waits behind busy4.
        val newer = load("v.mp4")
        video.release(2)
        assertTrue(FlutterSide.await(first).answered)
        assertEquals(true, app.call("Method.CANCEL_GET_THUMBNAIL", path).value)
        others.release(4)
        busy.forEach { assertTrue(FlutterSide.await(it).answered) }
        assertFalse(FlutterSide.await(newer, 1000).answered)
    }

    @Test
    fun thumbnailCancelledBeforeItsTurnNeverAnswers() {
        // Robolectric's graphics start up on the first decode; four first decodes at once abort it.
        thumbnail(picture(File(temp.root, "first.jpg")).path, "IMAGE", "LOCAL")
        val pictures = (1..4).map { picture(File(temp.root, "busy$it.jpg")) }
        val last = picture(File(temp.root, "last.jpg")).path
        val busy = pictures.map { app.send("Method.GET_THUMBNAIL", mapOf("path" to it.path, "type" to "IMAGE", "storage" to "LOCAL")) }
        val cancelled = app.send("Method.GET_THUMBNAIL", mapOf("path" to last, "type" to "IMAGE", "storage" to "LOCAL"))
        assertEquals(true, app.call("Method.CANCEL_GET_THUMBNAIL", last).value)
        busy.forEach { assertTrue(FlutterSide.await(it).answered) }
        assertFalse(FlutterSide.await(cancelled, 1000).answered)
    }
}
