package com.melvoro.wgi.base_camp

import logging.AppLog
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.messaging.FirebaseMessaging
import presentation.ActivityContract
import presentation.ConnectWifiRequest
import presentation.Presenter
import notifications.NotificationHelper
import io.flutter.embedding.android.i_2
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.concurrent.atomic.AtomicBoolean
import af.j_2
import pf.e0_2

/**
 * Bridges Flutter method calls to Presenter and forwards SD card, USB, bread crumb and push
 * broadcasts back to Flutter through sendToFlutter.
 */
class MainActivity : i_2(), ActivityContract {

    private inner class BreadCrumbReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLog.debug("Bread crumb event ${intent?.action}")
            sendToFlutter("Method.BREAD_CRUMB", intent?.getStringExtra("id"))
        }
    }

    private inner class PushReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLog.debug("Push is received ${intent?.action}")
            sendToFlutter("Method.RECEIVE_PUSH", e0_2.g())
        }
    }
    private inner class SdCardReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLog.debug("SD Card event ${intent?.action}")
            sendToFlutter("Method.HANDLE_CARD_STATE", presenter.getCardState())
        }
    }
    /**
     * Used as the ConnectWifiRequest callback when no follow-up is needed after connecting.
     */
    private object NoopCallback : () -> Unit {
        override fun invoke() {}
    }
    private inner class UsbReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLog.debug("USB Drive event ${intent?.action}")
            sendToFlutter("Method.HANDLE_CARD_STATE", presenter.getCardState())
        }
    }
    /**
     * Replies to native-to-Flutter calls are logged only; nothing acts on them.
     */
    private class ResultCallback : j_2.d_2 {
        override fun success(result: Any?) {
            AppLog.debug("success invoke $result")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            AppLog.error("error invoke $errorCode $errorMessage $errorDetails")
        }

        override fun notImplemented() {
            AppLog.debug("not implemented")
        }
    }
    private lateinit var channel: j_2
    private var initialDeepLink: String? = null
    /**
     * The flag flips before any work is done. A repeated register is skipped, and so is an
     * unregister with nothing registered.
     */
    private val receiversRegistered = AtomicBoolean(false)
    private val sdCardReceiver = SdCardReceiver()
    private val usbReceiver = UsbReceiver()
    private val breadCrumbReceiver = BreadCrumbReceiver()
    private val pushReceiver = PushReceiver()
    private lateinit var presenter: Presenter

    override fun g(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        setupChannel(flutterEngine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 1 ignores both resultCode and data.
            1 -> {
                presenter.handleActivityResult()
            }
            // Code 20 pairs with the picker opened by SAVE_TO_GALLERY.
            20 -> {
                presenter.onGalleryTreeSelected(this, data?.data)
            }
            // Code 156 pairs with openDocumentTree, and only this path passes resultCode on.
            156 -> {
                presenter.onDocumentTreeResult(resultCode, data)
            }
        }
    }

    // Casts the call arguments to the expected type, reporting an error to Flutter when they don't fit.
    private fun <T> argumentsOrError(arguments: Any, result: j_2.d_2): T? {
        val typed = arguments as? T
        if (typed == null) {
            val textError = "Not valid arguments"
            AppLog.error(textError)
            // CHANNEL_TAG is used as the error code, so Flutter sees "flutter/android" for bad
            // arguments.
            result.error(CHANNEL_TAG, textError, null)
            return null
        }

        return typed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist before registerReceivers, because the SD card and USB receivers
        // call presenter.getCardState and a lateinit read before assignment throws.
        presenter = Presenter()
        presenter.attach(this)
        registerReceivers()
        val link = intent?.dataString
        // The launch link is only stored here. It reaches Flutter when Flutter calls
        // CHECK_INITIAL_DEEP_LINK.
        initialDeepLink = link
    }

    override fun onDestroy() {
        presenter.detach()
        unregisterReceivers()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only ACTION_VIEW intents count as deep links; every other intent is ignored.
        if (intent.action != Intent.ACTION_VIEW) {
            return
        }

        val uri = intent.data
        val link = uri?.toString()
        handleDeepLink(link)
    }

    private fun handleDeepLink(link: String?) {
        // A null link sends nothing to Flutter.
        if (link == null) return
        AppLog.debug("Deep link receive: $link")
        sendToFlutter("Method.HANDLE_DEEP_LINK", link)
    }

    private fun setupChannel(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.j().l()
        channel = j_2(messenger, "com.mera.flutter/flutter_viewer_app")
        channel.e { call, result -> handleMethodCall(call, result) }
    }

    private fun handleMethodCall(call: af.i_2, result: j_2.d_2) {
        // Arguments that carry a password are not written to the log.
        AppLog.debug("call ${call.a} with ${if (call.b?.toString()?.contains("password=") == true) "password=**HIDDEN**" else "${call.b}"}")

        // Each branch must answer result exactly once, either directly or by passing result on.
        // Unknown names get notImplemented.
        when (call.a) {
            "Method.SHARE_BY_URI" -> {
                argumentsOrError<Map<String, Any?>>(call.b, result)?.let { map ->
                    val path =
                        map["path"] as? List<String> ?: listOf()
                    val mimeTypes =
                        map["mimeTypes"] as? List<String> ?: listOf()
                    val subject = map["subject"] as? String
                    val text = map["text"] as? String
                    presenter.shareByUri(this, path, mimeTypes, text, subject, result)
                }
            }
            "Method.FETCH_SDCARD" -> presenter.fetchSdCard(result)
            "Method.FETCH_ROOTPATH" -> presenter.fetchRootPath(result)
            "Method.FETCH_INTERNAL_ROOTPATH" -> presenter.fetchInternalRootPath(result, this)
            "Method.FETCH_CARD_STATE" -> result.success(presenter.getCardState())
            "Method.FETCH_CARD_PATH" -> presenter.fetchCardPath(result)
            "Method.CHECK_SD_CARD_PERMISSION" -> presenter.checkSdCardPermission(result)
            "Method.REQUEST_SD_CARD_PERMISSION" -> presenter.requestSdCardPermission(result)
            "Method.GET_THUMBNAIL" -> argumentsOrError<Map<String, Any?>>(call.b, result)?.let { map ->
                val path = map["path"] as String?
                val type = map["type"] as String?
                val storage = map["storage"] as String?
                presenter.getThumbnail(path ?: "", type ?: "", storage ?: "", result)
            }
            "Method.GET_IMAGE" -> argumentsOrError<Map<String, Any?>>(call.b, result)?.let { map ->
                val path = map["path"] as String?
                val type = map["type"] as String?
                val storage = map["storage"] as String?
                presenter.getImage(path ?: "", type ?: "", storage ?: "", this, result)
            }
            "Method.CONNECT_WIFI" -> {
                // Unlike the other map methods, these arguments are cast directly. Input that is
                // not a map throws instead of being reported through argumentsOrError.
                val map = call.b as Map<String, String>
                val request =
                    ConnectWifiRequest(map["ssid"] ?: "", map["password"] ?: "", result, NoopCallback)
                presenter.connectWifi(request)
            }
            "Method.DISCONNECT_WIFI" -> {
                val map = call.b as Map<String, String>
                presenter.disconnectWifi(map["ssid"] ?: "", result)
            }
            "Method.COPY_FROM_SD_CARD" -> argumentsOrError<Map<String, Any?>>(call.b, result)?.let { map ->
                val src = map["srcPath"] as String?
                val dst = map["dstPath"] as String?
                presenter.copyFromSdCard(src ?: "", dst ?: "", this, result)
            }
            "Method.MOVE_FROM_SD_CARD" -> argumentsOrError<Map<String, Any?>>(call.b, result)?.let { map ->
                val src = map["srcPath"] as String?
                val dst = map["dstPath"] as String?
                presenter.moveFromSdCard(src ?: "", dst ?: "", this, result)
            }
            "Method.DELETE_FROM_SD_CARD" -> argumentsOrError<Map<String, Any?>>(call.b, result)?.let { map ->
                val path = map["path"] as String?
                presenter.deleteFromSdCard(path ?: "", this, result)
            }
            "Method.CANCEL_FETCH_SDCARD" -> presenter.cancelFetchSdCard(result)
            "Method.CANCEL_GET_THUMBNAIL" -> presenter.cancelGetThumbnail(call.b as String, result)
            "Method.SAVE_TO_GALLERY" -> argumentsOrError<Map<String, Any?>>(call.b, result)?.let { map ->
                val path = map["path"] as List<String>?
                presenter.saveToGallery(this, path ?: listOf(), result)
                // The picked folder comes back in onActivityResult with request code 20.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, 20)
            }
            "Method.CLEAR_NOTIFICATIONS" -> {
                NotificationHelper.clearNotifications()
                result.success(null)
            }
            "Method.CLEAR_BADGE_NUMBER" -> {
                // This cancels only the notification with NOTIFICATION_ID; other notifications
                // stay.
                NotificationHelper.cancelNotification(NOTIFICATION_ID)
                result.success(null)
            }
            "Method.REGISTER_PUSH" -> registerPush(result)
            "Method.UNREGISTER_PUSH" -> unregisterPush(result)
            "Method.GET_UPTIME" -> result.success(SystemClock.elapsedRealtime())
            "Method.CHECK_INITIAL_DEEP_LINK" -> {
                // The stored link is not cleared, so every CHECK_INITIAL_DEEP_LINK call sends it
                // again. The reply is true only when the launch intent had a data string.
                handleDeepLink(initialDeepLink)
                result.success(initialDeepLink != null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun sendToFlutter(method: String, args: Any?) {
        channel.d(method, args, ResultCallback())
    }

    private fun registerBreadCrumbReceiver() {
        val filter = IntentFilter("BreadCrumbNotification")
        registerReceiverSafely(breadCrumbReceiver, filter, true)
    }

    private fun registerPush(result: j_2.d_2) {
        FirebaseMessaging.getInstance().F(true)
        fetchToken(result)
    }

    private fun registerPushReceiver() {
        val filter = IntentFilter("PushReceived")
        registerReceiverSafely(pushReceiver, filter, true)
    }

    private fun registerReceivers() {
        // This succeeds only on the false-to-true transition, so each receiver is registered at
        // most once per activity.
        if (!receiversRegistered.compareAndSet(false, true)) return

        registerSdCardReceiver()
        registerUsbReceiver()
        registerBreadCrumbReceiver()
        registerPushReceiver()
    }

    private fun registerSdCardReceiver() {
        val fsFilter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addAction(Intent.ACTION_MEDIA_SHARED)
            addAction(Intent.ACTION_MEDIA_NOFS)
            addAction(Intent.ACTION_MEDIA_UNMOUNTABLE)
            addAction(Intent.ACTION_MEDIA_CHECKING)
            // Media broadcasts carry a file: data URI, so without this scheme the filter would
            // match none of them.
            addDataScheme("file")
        }
        registerReceiverSafely(sdCardReceiver, fsFilter, false)
    }

    private fun registerUsbReceiver() {
        val usbFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            // There is no public UsbManager constant for this action, so the action string is
            // written out.
            addAction("android.hardware.usb.action.USB_STATE")
        }
        registerReceiverSafely(usbReceiver, usbFilter, false)
    }

    /**
     * The local flag chooses the registration path. System media and USB events are registered
     * with the activity, while the app's own events are local. A failure is logged and swallowed
     * so the remaining receivers still register and onCreate goes on.
     */
    private fun registerReceiverSafely(receiver: BroadcastReceiver, filter: IntentFilter, local: Boolean) {
        try {
            if (local) {
                u0.a_2.b(this).c(receiver, filter)
            } else {
                registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            AppLog.exception(e,"Unable to register receiver")
        }
    }

    /**
     * Unregistering a receiver that was never registered throws; that failure is only logged here.
     */
    private fun unregisterReceiverSafely(receiver: BroadcastReceiver, local: Boolean) {
        try {
            if (local) {
                u0.a_2.b(this).e(receiver)
            } else {
                unregisterReceiver(receiver)
            }
        } catch (e: Exception) {
            AppLog.exception(e,"Unable to unregister receiver")
        }
    }

    private fun fetchToken(result: j_2.d_2) {
        FirebaseMessaging.getInstance().token
            .b { task -> onTokenFetched(result, task) }
    }

    private fun onTokenFetched(result: j_2.d_2, task: e6.i_2<String>) {
        // On failure Flutter receives only the code "Get token failed". The longer text goes to
        // the log.
        if (!task.p()) {
            val textError = "Failed to get firebase instance"
            AppLog.error(textError)
            result.error("Get token failed", null, null)
            return
        }

        val token = task.l()
        AppLog.info("Device token received")
        result.success(token)
    }

    private fun unregisterBreadCrumbReceiver() {
        unregisterReceiverSafely(breadCrumbReceiver, true)
    }

    private fun unregisterPush(result: j_2.d_2) {
        // Captured before deletion starts, so it is not the result of a token request made after
        // the delete.
        val oldToken = FirebaseMessaging.getInstance().token

        FirebaseMessaging.getInstance().l()
            .b { task -> onTokenDeleted(result, oldToken, task) }
    }

    private fun onTokenDeleted(result: j_2.d_2, oldToken: e6.i_2<String>, taskDelete: e6.i_2<Void>) {
        // A failed delete replies with the error code "Delete token failed" and nothing else.
        if (!taskDelete.p()) {
            val textError = "Failed to delete firebase token"
            AppLog.error(textError)
            result.error("Delete token failed", null, null)
            return
        }

        result.success(oldToken)
    }

    private fun unregisterPushReceiver() {
        unregisterReceiverSafely(pushReceiver, true)
    }

    private fun unregisterReceivers() {
        // This mirrors registerReceivers: only the call that finds the flag true does the
        // unregistering.
        if (!receiversRegistered.compareAndSet(true, false)) return

        unregisterSdCardReceiver()
        unregisterUsbReceiver()
        unregisterBreadCrumbReceiver()
        unregisterPushReceiver()
    }

    private fun unregisterSdCardReceiver() {
        unregisterReceiverSafely(sdCardReceiver, false)
    }

    private fun unregisterUsbReceiver() {
        unregisterReceiverSafely(usbReceiver, false)
    }

    @SuppressLint("InlinedApi")
    override fun openDocumentTree() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The result returns to onActivityResult under 156 and goes to onDocumentTreeResult.
        startActivityForResult(intent, 156)
    }

    companion object {
        private const val CHANNEL_TAG = "flutter/android"
        /**
         * The same ID is cancelled by CLEAR_BADGE_NUMBER.
         */
        private const val NOTIFICATION_ID = 830
    }

}
