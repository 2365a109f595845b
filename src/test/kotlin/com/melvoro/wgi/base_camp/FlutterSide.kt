package com.melvoro.wgi.base_camp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import com.android.externalstorage.FolderDocumentsProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

/** One reply of the app to a call from the Dart side. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var errorDetails: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        answered = true
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = errorDetails
        answered = true
    }

    override fun notImplemented() {
        notImplemented = true
        answered = true
    }
}

/** Plays the Dart side of the app's channel, and the host's part (Android, the card). */
class FlutterSide(val controller: ActivityController<MainActivity>) {

    val activity: MainActivity = controller.get()

    val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    fun send(method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.send(CHANNEL, MethodCall(method, arguments), it) }

    /** Sends a call and runs the main looper until it is answered or the time is up. */
    fun call(method: String, arguments: Any? = null, millis: Long = 10000): Reply =
        await(send(method, arguments), millis)

    /** Answers the activity that the app started for a result last, as the system would. */
    fun answerPicker(resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    /** Answers the folder picker with the tree of the folder served under the given root id. */
    fun pickTree(rootId: String) = answerPicker(
        Activity.RESULT_OK,
        Intent().setData(treeUri(rootId)).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
    )

    companion object {
        const val CHANNEL = "com.mera.flutter/flutter_viewer_app"

        /**
         * The app keeps the media folder that it read first, while Robolectric makes a new external
         * storage folder for every test: all of them get this one.
         */
        private val externalStorage by lazy { Files.createTempDirectory("external") }

        fun start(intent: Intent? = null): FlutterSide {
            ShadowEnvironment.setExternalStorageDirectory(externalStorage)
            ShadowEnvironment.setExternalStoragePublicDirectory(externalStorage)
            return FlutterSide(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun await(reply: Reply, millis: Long = 10000): Reply {
            val end = System.currentTimeMillis() + millis
            while (true) {
                idle()
                if (reply.answered || System.currentTimeMillis() > end) return reply
                Thread.sleep(5)
            }
        }

        /** Serves the folder through the documents stand-in under the root id. */
        fun serve(rootId: String, dir: File) {
            val info = ProviderInfo().apply {
                authority = FolderDocumentsProvider.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
            FolderDocumentsProvider.roots[rootId] = dir
        }

        /** Mounts the folder as a removable card whose uuid is the folder's name. */
        fun mountCard(dir: File): String {
            val uuid = dir.name
            serve(uuid, dir)
            val storage = RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE)
            shadowOf(storage as StorageManager).addStorageVolume(
                StorageVolumeBuilder(uuid, dir, uuid, UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                    .setIsRemovable(true).setFsUuid(uuid).build()
            )
            return uuid
        }

        fun treeUri(rootId: String): Uri = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "$rootId:")

        fun documentUri(rootId: String, path: String): Uri =
            DocumentsContract.buildDocumentUriUsingTree(treeUri(rootId), "$rootId:$path")
    }
}
