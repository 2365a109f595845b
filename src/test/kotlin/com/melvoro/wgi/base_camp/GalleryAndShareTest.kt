/*
 * Checks SAVE_TO_GALLERY and SHARE_BY_URI from the Dart side. Each test starts the app and creates
 * the media and internal folders whose paths the app reports. A save goes through the folder
 * picker: the call is sent without waiting, the picker is answered with a tree served by
 * FolderDocumentsProvider, and only then is the reply awaited. A share is checked on the intent
 * inside the chooser that the app starts.
 */
package com.melvoro.wgi.base_camp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.melvoro.wgi.base_camp.FlutterSide.Companion.serve
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryAndShareTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var app: FlutterSide
    private lateinit var media: File
    private lateinit var internal: File

    @Before
    fun setUp() {
        app = FlutterSide.start()
        // The folders the app reports may not exist yet, so they are created before files are
        // written into them.
        media = File(app.call("Method.FETCH_ROOTPATH").value as String).apply { mkdirs() }
        internal = File(app.call("Method.FETCH_INTERNAL_ROOTPATH").value as String).apply { mkdirs() }
    }

    @Test
    fun internalRootPathIsInTheAppsExternalFilesFolder() {
        assertEquals(File(app.activity.getExternalFilesDir(null), "WGIMedia"), internal)
    }

    @Test
    fun saveToGalleryCopiesEachFileIntoThePickedFolder() {
        val photo = File(media, "p.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        val clip = File(internal, "c.mp4").apply { writeBytes(byteArrayOf(3)) }
        val reply = app.send("Method.SAVE_TO_GALLERY", mapOf("path" to listOf(photo.path, clip.path)))
        // The reply can't come before the picker is answered. So send is used, and the request is
        // only peeked, leaving it for pickTree to answer.
        val picker = shadowOf(app.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Pins the request code the app passes with the picker.
        assertEquals(20, picker.requestCode)

        val gallery = temp.newFolder("gallery")
        serve("gallery", gallery)
        app.pickTree("gallery")
        // await idles the looper until the save answers. true is expected, and both files must be
        // copied under their own names.
        assertEquals(true, FlutterSide.await(reply).value)
        assertArrayEquals(byteArrayOf(1, 2), File(gallery, "p.jpg").readBytes())
        assertArrayEquals(byteArrayOf(3), File(gallery, "c.mp4").readBytes())
    }

    @Test
    fun saveToGalleryWithACancelledPickerAnswersAnError() {
        val photo = File(media, "p.jpg").apply { writeBytes(byteArrayOf(1)) }
        val cancelled = app.send("Method.SAVE_TO_GALLERY", mapOf("path" to listOf(photo.path)))
        app.answerPicker(Activity.RESULT_CANCELED, null)
        // A cancelled picker ends the save with this message rather than leaving the call open.
        assertEquals("Unable to share file", FlutterSide.await(cancelled).errorMessage)
    }

    @Test
    fun saveToGalleryOfFilesThatCantBeCopiedAnswersAnError() {
        // A file outside both folders is refused without any picker being answered, since call
        // gets its error code on its own.
        val outside = app.call("Method.SAVE_TO_GALLERY", mapOf("path" to listOf(temp.newFile("x.jpg").path)))
        assertEquals("error", outside.errorCode)

        // The folder is served before the call so the later pick can find it. The file to save
        // does not exist.
        serve("gallery", temp.newFolder("gallery"))
        val missing = app.send("Method.SAVE_TO_GALLERY", mapOf("path" to listOf(File(media, "gone.jpg").path)))
        app.pickTree("gallery")
        assertEquals("Unable to share file", FlutterSide.await(missing).errorMessage)
    }

    private fun shared(): Intent {
        // The app starts the chooser, not the share intent itself; the intent to share is the
        // chooser's EXTRA_INTENT.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun shareByUriSendsOneFileWithItsTypeAndTexts() {
        val photo = File(media, "p.jpg").apply { writeBytes(byteArrayOf(1)) }
        val args = mapOf("path" to listOf(photo.path), "mimeTypes" to listOf("image/jpeg"), "text" to "look", "subject" to "trip")
        val reply = app.call("Method.SHARE_BY_URI", args)
        assertTrue(reply.answered)
        assertNull(reply.errorCode)
        val send = shared()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("trip", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.melvoro.wgi.base_camp.provider", uri.authority)
        // The uri comes from the app's own provider and reads back the file's bytes through the
        // content resolver.
        assertArrayEquals(byteArrayOf(1), app.activity.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun shareByUriSendsSeveralFilesAsAnyType() {
        val photo = File(media, "p.jpg").apply { writeBytes(byteArrayOf(1)) }
        val clip = File(internal, "c.mp4").apply { writeBytes(byteArrayOf(2)) }
        val args = mapOf("path" to listOf(photo.path, clip.path), "mimeTypes" to listOf("image/jpeg", "video/mp4"))
        app.call("Method.SHARE_BY_URI", args)
        val send = shared()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // The two mime types differ, so the type falls back to any type.
        assertEquals("*/*", send.type)
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        // No text or subject was passed, so no such extra is added.
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT))

        val outside = temp.newFile("x.jpg")
        val error = app.call("Method.SHARE_BY_URI", mapOf("path" to listOf(outside.path), "mimeTypes" to listOf("image/jpeg")))
        // For a file outside the app's folders, the error code carries the file's path.
        assertTrue(error.errorCode!!.contains(outside.path))
    }
}
