/*
 * Checks the app's removable-card methods against a folder that FlutterSide mounts as a card, with
 * the folder's name as its uuid. The card holds two media files under DCIM/100CAM, a text file, a
 * video at the root and a file under Thumbnail. This lets listing tests tell what is kept and in
 * which order. Access is granted by answering the folder picker with the card's tree. Tests that
 * touch documents first call mountAndGrant, then address files with documentUri.
 */
package com.melvoro.wgi.base_camp

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonParser
import com.melvoro.wgi.base_camp.FlutterSide.Companion.documentUri
import com.melvoro.wgi.base_camp.FlutterSide.Companion.mountCard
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
class SdCardTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var card: File
    private lateinit var uuid: String
    private lateinit var app: FlutterSide

    @Before
    fun setUp() {
        // The folder name becomes the card's uuid, giving the uid 1A2B-3C4D and the root path
        // /storage/1A2B-3C4D.
        card = temp.newFolder("1A2B-3C4D")
        File(card, "DCIM/100CAM").mkdirs()
        File(card, "DCIM/100CAM/b.jpg").writeBytes(byteArrayOf(1, 2, 3))
        File(card, "DCIM/100CAM/c.MP4").writeBytes(byteArrayOf(4))
        File(card, "DCIM/100CAM/notes.txt").writeText("x")
        File(card, "a.avi").writeBytes(byteArrayOf(5))
        File(card, "Thumbnail").mkdirs()
        File(card, "Thumbnail/t.jpg").writeBytes(byteArrayOf(6))
        app = FlutterSide.start()
    }

    private fun mountAndGrant() {
        uuid = mountCard(card)
        // send, not call: the request waits for the picker, which pickTree then answers with the
        // card's tree.
        app.send("Method.REQUEST_SD_CARD_PERMISSION")
        app.pickTree(uuid)
    }

    @Test
    fun cardStateAndPathWithAndWithoutACard() {
        val none = JsonParser.parseString(app.call("Method.FETCH_CARD_STATE").value as String).asJsonObject
        assertFalse(none["mounted"].asBoolean)
        assertNull(app.call("Method.FETCH_CARD_PATH").value)

        uuid = mountCard(card)
        val state = JsonParser.parseString(app.call("Method.FETCH_CARD_STATE").value as String).asJsonObject
        assertTrue(state["mounted"].asBoolean)
        assertEquals(uuid, state["uid"].asString)
        // The root path is built from the uuid, not from the temporary folder the card lives in.
        assertEquals("/storage/$uuid", state["rootPath"].asString)
        assertEquals("/storage/$uuid", app.call("Method.FETCH_CARD_PATH").value)
    }

    @Test
    fun permissionIsAskedThroughTheFolderPickerAndKept() {
        // 2 is the answer with no grant, with or without a card; after a grant it becomes 0.
        assertEquals(2, app.call("Method.CHECK_SD_CARD_PERMISSION").value)
        uuid = mountCard(card)
        assertEquals(2, app.call("Method.CHECK_SD_CARD_PERMISSION").value)

        val reply = app.send("Method.REQUEST_SD_CARD_PERMISSION")
        // The request stays open while the picker is showing.
        assertFalse(reply.answered)
        val picker = shadowOf(app.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        assertEquals(156, picker.requestCode)
        app.pickTree(uuid)
        // Read without await, so the answer must be given while pickTree delivers the result.
        assertEquals(0, reply.value)

        assertEquals(0, app.call("Method.CHECK_SD_CARD_PERMISSION").value)
        assertEquals(0, app.call("Method.REQUEST_SD_CARD_PERMISSION").value)
        // Once granted, a new request answers at once and starts no picker.
        assertNull(shadowOf(app.activity).peekNextStartedActivityForResult())
    }

    @Test
    fun cancelledPickerAnswersNotGranted() {
        uuid = mountCard(card)
        val reply = app.send("Method.REQUEST_SD_CARD_PERMISSION")
        app.answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals(2, reply.value)
    }

    @Test
    fun fetchSdCardListsTheCardsMediaDepthFirst() {
        uuid = mountCard(card)
        // Mounted but not granted, the list is empty.
        assertEquals("[]", app.call("Method.FETCH_SDCARD").value)

        mountAndGrant()
        val list = JsonParser.parseString(app.call("Method.FETCH_SDCARD").value as String).asJsonArray
        val paths = list.map { it.asJsonObject["path"].asString.substringAfterLast("$uuid:") }
        // The DCIM subtree comes before the root's a.avi. notes.txt and Thumbnail/t.jpg are left
        // out, while the upper-case MP4 is kept.
        assertEquals(listOf("DCIM/100CAM/b.jpg", "DCIM/100CAM/c.MP4", "a.avi"), paths)
        val first = list[0].asJsonObject
        assertEquals(documentUri(uuid, "DCIM/100CAM/b.jpg").toString(), first["uri"].asString)
        // fileSize is the document's length: b.jpg holds 3 bytes.
        assertEquals(3, first["fileSize"].asLong)
        assertFalse(first["isDirectory"].asBoolean)
    }

    @Test
    fun cancelFetchSdCardStopsAWalkThatIsRunning() {
        // 300 files make the walk long enough to still be running when the cancel arrives.
        repeat(300) { File(card, "many/f$it.jpg").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1)) } }
        mountAndGrant()
        val fetch = app.send("Method.FETCH_SDCARD")
        // Gives the walk time to start before the cancel is sent.
        Thread.sleep(50)
        assertNull(app.call("Method.CANCEL_FETCH_SDCARD").value)
        // A cancelled walk ends the fetch with an error instead of a list, while the cancel itself
        // answers null.
        assertEquals("Unable to fetch SD card files", FlutterSide.await(fetch, 3000).errorMessage)
    }

    @Test
    fun getImageAnswersTheDocumentsBytes() {
        mountAndGrant()
        val uri = documentUri(uuid, "DCIM/100CAM/b.jpg").toString()
        assertArrayEquals(byteArrayOf(1, 2, 3), app.call("Method.GET_IMAGE", mapOf("path" to uri)).value as ByteArray)

        val missing = documentUri(uuid, "gone.jpg").toString()
        val error = app.call("Method.GET_IMAGE", mapOf("path" to missing))
        assertEquals("Unable to copy file", error.errorMessage)
        // The error details carry the uri that could not be read.
        assertEquals(missing, error.errorDetails)
    }

    @Test
    fun copyFromSdCardWritesBesideAnExistingCopy() {
        mountAndGrant()
        val src = documentUri(uuid, "DCIM/100CAM/b.jpg").toString()
        val dst = File(temp.root, "out/sub/b.jpg")
        val args = mapOf("srcPath" to src, "dstPath" to dst.path)
        // The missing parent folders out/sub are created for the copy.
        assertTrue(app.call("Method.COPY_FROM_SD_CARD", args).answered)
        assertArrayEquals(byteArrayOf(1, 2, 3), dst.readBytes())
        app.call("Method.COPY_FROM_SD_CARD", args)
        // A second copy to the same path adds _1 before the extension, so b.jpg becomes b_1.jpg.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(dst.parentFile, "b_1.jpg").readBytes())
        // A name without a dot gets the suffix at its end (clip to clip_1). Only the last dot
        // counts (b.x.jpg to b.x_1.jpg).
        for ((name, numbered) in listOf("clip" to "clip_1", "b.x.jpg" to "b.x_1.jpg")) {
            val taken = File(dst.parentFile, name).apply { writeText("taken") }
            assertTrue(app.call("Method.COPY_FROM_SD_CARD", mapOf("srcPath" to src, "dstPath" to taken.path)).answered)
            assertArrayEquals(byteArrayOf(1, 2, 3), File(dst.parentFile, numbered).readBytes())
        }

        val missing = mapOf("srcPath" to documentUri(uuid, "gone.jpg").toString(), "dstPath" to dst.path)
        assertEquals("Unable to copy file", app.call("Method.COPY_FROM_SD_CARD", missing).errorMessage)
    }

    @Test
    fun moveFromSdCardRemovesTheDocumentOnlyAfterACopy() {
        mountAndGrant()
        val src = documentUri(uuid, "a.avi").toString()
        val dst = File(temp.root, "out/a.avi")
        val reply = app.call("Method.MOVE_FROM_SD_CARD", mapOf("srcPath" to src, "dstPath" to dst.path))
        assertNull(reply.errorMessage)
        assertArrayEquals(byteArrayOf(5), dst.readBytes())
        // After a good copy, the source document is gone from the card.
        assertFalse(File(card, "a.avi").exists())

        // The destination's parent is a plain file, so the copy can't be made.
        val blocked = File(temp.root, "file").apply { writeText("not a folder") }
        val keep = documentUri(uuid, "DCIM/100CAM/b.jpg").toString()
        val failed = app.call("Method.MOVE_FROM_SD_CARD", mapOf("srcPath" to keep, "dstPath" to "$blocked/b.jpg"))
        assertEquals("Unable to move file", failed.errorMessage)
        // When the copy fails, the source stays on the card.
        assertTrue(File(card, "DCIM/100CAM/b.jpg").exists())
    }

    @Test
    fun deleteFromSdCardRemovesTheDocument() {
        mountAndGrant()
        val uri = documentUri(uuid, "DCIM/100CAM/b.jpg").toString()
        val reply = app.call("Method.DELETE_FROM_SD_CARD", mapOf("path" to uri))
        assertTrue(reply.answered)
        assertNull(reply.errorMessage)
        assertFalse(File(card, "DCIM/100CAM/b.jpg").exists())
        // Deleting the same document again fails, since it no longer exists.
        assertEquals("Unable to delete file", app.call("Method.DELETE_FROM_SD_CARD", mapOf("path" to uri)).errorMessage)
    }
}
