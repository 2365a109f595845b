/*
 * Hosts the Flutter UI and links it to native storage, Wi-Fi, notification and push features over
 * a single method channel. Calls from Dart are routed by method name in handleMethodCall, mostly
 * to MainPresenter, which gets the channel's result object so it can reply later. Events go the
 * other way through sendToFlutter: SD card, USB, bread crumb and push broadcasts, plus deep links.
 * Screens opened by the presenter through MainView report back in onActivityResult under fixed
 * request codes. onCreate registers the receivers only after the presenter exists, and onDestroy
 * unregisters them. Because sendToFlutter reads the lateinit channel, it works only after
 * configureFlutterEngine has called setupChannel.
 */
package com.melvoro.wgi.base_camp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import notifications.NotificationHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Bridges Flutter method calls to MainPresenter and forwards SD card, USB, bread crumb and push
 * broadcasts back to Flutter through sendToFlutter.
 */
class MainActivity : FlutterActivity(), MainView {

    /**
     * Registered only with LocalBroadcastManager, so it hears "BreadCrumbNotification" broadcasts
     * sent inside this process. It forwards the "id" extra, which is null when the intent or the
     * extra is missing.
     */
    private inner class BreadCrumbReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("Bread crumb event ${intent?.action}")
            sendToFlutter("Method.BREAD_CRUMB", intent?.getStringExtra("id"))
        }
    }

    /**
     * Sends an empty map, so Dart learns that a push arrived but not what it contained.
     */
    private inner class PushReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("Push is received ${intent?.action}")
            sendToFlutter("Method.RECEIVE_PUSH", emptyMap<String, Any>())
        }
    }
    /**
     * Ignores which media action fired and sends the presenter's current card state, so Dart
     * always gets a full snapshot.
     */
    private inner class SdCardReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("SD Card event ${intent?.action}")
            sendToFlutter("Method.HANDLE_CARD_STATE", presenter.fetchCardState())
        }
    }
    /**
     * Used as the WiFiRequest callback when no follow-up is needed after connecting.
     */
    private object NoopCallback : () -> Unit {
        override fun invoke() {}
    }
    /**
     * Uses the same Dart method as the SD card receiver, so USB drives and SD cards share one
     * handler on the Flutter side.
     */
    private inner class UsbReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("USB Drive event ${intent?.action}")
            sendToFlutter("Method.HANDLE_CARD_STATE", presenter.fetchCardState())
        }
    }
    /**
     * Only logs Dart's replies to native-to-Dart calls; nothing native waits on them.
     * sendToFlutter creates a new instance for each call.
     */
    private class ResultCallback : MethodChannel.Result {
        override fun success(result: Any?) {
            Timber.d("success invoke $result")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            Timber.e("error invoke $errorCode $errorMessage $errorDetails")
        }

        override fun notImplemented() {
            Timber.d("not implemented")
        }
    }
    private lateinit var channel: MethodChannel
    /**
     * Set once in onCreate and never cleared, so every CHECK_INITIAL_DEEP_LINK call resends the
     * same link.
     */
    private var initialDeepLink: String? = null
    /**
     * Guards registerReceivers and unregisterReceivers so each pair runs once, even if called
     * again.
     */
    private val receiversRegistered = AtomicBoolean(false)
    private val sdCardReceiver = SdCardReceiver()
    private val usbReceiver = UsbReceiver()
    private val breadCrumbReceiver = BreadCrumbReceiver()
    private val pushReceiver = PushReceiver()
    private lateinit var presenter: MainPresenter

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        setupChannel(flutterEngine)
    }

    /**
     * Each request code here must match the one passed to startActivityForResult. For code 1 the
     * result code is ignored. For code 20 a cancelled picker gives null data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                presenter.handleWiFiSettingsResult()
            }
            20 -> {
                presenter.shareFileToGallery(this, data?.data)
            }
            // Code 156 pairs with requestSdCardPermissions.
            156 -> {
                presenter.handleSdCardPermissionsResults(resultCode, data)
            }
            LOCATION_SERVICE_REQUEST_CODE -> {
                // Turns the result code into a boolean; only RESULT_OK counts as the user enabling
                // location.
                presenter.handleLocationServiceResult(resultCode == Activity.RESULT_OK)
            }
        }
    }

    // Casts the call arguments to the expected type, reporting an error to Flutter when they don't fit.
    private inline fun <reified T> argumentsOrError(arguments: Any?, result: MethodChannel.Result): T? {
        // Because of type erasure, a cast to Map<String, Any?> checks only that the value is a
        // Map; its keys and values are not checked here.
        val typed = arguments as? T
        if (typed == null) {
            val textError = "Not valid arguments"
            Timber.e(textError)
            // CHANNEL_TAG is the error code, so Dart can tell argument errors apart from the
            // presenter's own errors.
            result.error(CHANNEL_TAG, textError, null)
            return null
        }

        return typed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist before registerReceivers, because the SD card and USB receivers
        // call presenter.fetchCardState and a lateinit read before assignment throws.
        presenter = MainPresenter()
        presenter.attachView(this)
        registerReceivers()
        // The launch link is stored whatever the intent action is, and Dart gets it only when it
        // asks through CHECK_INITIAL_DEEP_LINK.
        initialDeepLink = intent?.dataString
    }

    override fun onDestroy() {
        // The view is detached before the receivers are removed.
        presenter.detachView()
        unregisterReceivers()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only VIEW intents count as deep links. They are pushed to Dart at once and do not
        // replace initialDeepLink.
        if (intent.action != Intent.ACTION_VIEW) {
            return
        }

        handleDeepLink(intent.data?.toString())
    }

    private fun handleDeepLink(link: String?) {
        // A null link sends nothing to Dart.
        if (link == null) return
        Timber.d("Deep link receive: $link")
        sendToFlutter("Method.HANDLE_DEEP_LINK", link)
    }

    private fun setupChannel(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The channel name must match the name used on the Dart side, or calls in both directions
        // go unanswered.
        channel = MethodChannel(messenger, "com.mera.flutter/flutter_viewer_app")
        channel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments that carry a password are not written to the log.
        Timber.d("call ${call.method} with ${if (call.arguments?.toString()?.contains("password=") == true) "password=**HIDDEN**" else "${call.arguments}"}")

        // Each branch must answer result exactly once, either directly or by handing result to the
        // presenter. Unknown methods get notImplemented.
        when (call.method) {
            "Method.SHARE_BY_URI" -> {
                // A missing or non-list "path" or "mimeTypes" becomes an empty list; subject and
                // text stay null when absent.
                argumentsOrError<Map<String, Any?>>(call.arguments, result)?.let { map ->
                    val path =
                        map["path"] as? List<String> ?: listOf()
                    val mimeTypes =
                        map["mimeTypes"] as? List<String> ?: listOf()
                    val subject = map["subject"] as? String
                    val text = map["text"] as? String
                    presenter.shareFilesByUri(this, path, mimeTypes, text, subject, result)
                }
            }
            "Method.FETCH_SDCARD" -> presenter.fetchSdFiles(result)
            "Method.FETCH_ROOTPATH" -> presenter.fetchRootPath(result)
            "Method.FETCH_INTERNAL_ROOTPATH" -> presenter.fetchInternalRootPath(result, this)
            "Method.FETCH_CARD_STATE" -> result.success(presenter.fetchCardState())
            "Method.FETCH_CARD_PATH" -> presenter.fetchCardPath(result)
            "Method.CHECK_SD_CARD_PERMISSION" -> presenter.checkSdCardPermissions(result)
            "Method.REQUEST_SD_CARD_PERMISSION" -> presenter.requestCardPermissions(result)
            "Method.GET_THUMBNAIL" -> argumentsOrError<Map<String, Any?>>(call.arguments, result)?.let { map ->
                val path = map["path"] as String?
                val type = map["type"] as String?
                val storage = map["storage"] as String?
                presenter.getThumbnail(path ?: "", type ?: "", storage ?: "", result)
            }
            "Method.GET_IMAGE" -> argumentsOrError<Map<String, Any?>>(call.arguments, result)?.let { map ->
                val path = map["path"] as String?
                val type = map["type"] as String?
                val storage = map["storage"] as String?
                presenter.getImageBytes(path ?: "", type ?: "", storage ?: "", this, result)
            }
            "Method.CONNECT_WIFI" -> {
                val map = call.arguments as Map<String, String>
                // A missing ssid or password becomes an empty string. NoopCallback means no extra
                // step runs after connecting.
                val request =
                    WiFiRequest(map["ssid"] ?: "", map["password"] ?: "", result, NoopCallback)
                presenter.connectWiFi(request)
            }
            "Method.DISCONNECT_WIFI" -> {
                val map = call.arguments as Map<String, String>
                // The reply for disconnecting is left to the presenter through result.
                presenter.disconnectWiFi(map["ssid"] ?: "", result)
            }
            "Method.COPY_FROM_SD_CARD" -> argumentsOrError<Map<String, Any?>>(call.arguments, result)?.let { map ->
                val src = map["srcPath"] as String?
                val dst = map["dstPath"] as String?
                presenter.copySdFile(src ?: "", dst ?: "", this, result)
            }
            "Method.MOVE_FROM_SD_CARD" -> argumentsOrError<Map<String, Any?>>(call.arguments, result)?.let { map ->
                val src = map["srcPath"] as String?
                val dst = map["dstPath"] as String?
                presenter.moveSdFile(src ?: "", dst ?: "", this, result)
            }
            "Method.DELETE_FROM_SD_CARD" -> argumentsOrError<Map<String, Any?>>(call.arguments, result)?.let { map ->
                val path = map["path"] as String?
                presenter.deleteSdFile(path ?: "", this, result)
            }
            "Method.CANCEL_FETCH_SDCARD" -> presenter.cancelFetchSdFiles(result)
            "Method.CANCEL_GET_THUMBNAIL" -> presenter.cancelGetThumbnail(call.arguments as String, result)
            "Method.SAVE_TO_GALLERY" -> argumentsOrError<Map<String, Any?>>(call.arguments, result)?.let { map ->
                val path = map["path"] as List<String>?
                presenter.prepareShareFileToGallery(this, path ?: listOf(), result)
                // The picked folder comes back in onActivityResult with request code 20.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                // The write grant lets the app write into the folder the user picks.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // prepareShareFileToGallery runs before the picker opens. The tree URI chosen
                // later comes back under 20 and goes to shareFileToGallery.
                startActivityForResult(intent, 20)
            }
            "Method.CLEAR_NOTIFICATIONS" -> {
                // Replies null because Dart expects only completion, not a value.
                NotificationHelper.clearNotifications()
                result.success(null)
            }
            "Method.CLEAR_BADGE_NUMBER" -> {
                // Only the notification with NOTIFICATION_ID is cancelled here, unlike
                // CLEAR_NOTIFICATIONS.
                NotificationHelper.cancelNotification(NOTIFICATION_ID)
                result.success(null)
            }
            "Method.REGISTER_PUSH" -> registerPush(result)
            "Method.UNREGISTER_PUSH" -> unregisterPush(result)
            "Method.GET_UPTIME" -> result.success(SystemClock.elapsedRealtime())
            "Method.CHECK_INITIAL_DEEP_LINK" -> {
                // The link is pushed as HANDLE_DEEP_LINK before the boolean reply. For example, a
                // launch from a VIEW intent sends the link and then true, while a plain launcher
                // start sends nothing and replies false.
                handleDeepLink(initialDeepLink)
                result.success(initialDeepLink != null)
            }
            else -> {
                // Dart sees a MissingPluginException-style failure for any method name not listed
                // above.
                result.notImplemented()
            }
        }
    }

    /**
     * The call is asynchronous: the event is sent and Dart's reply only reaches ResultCallback's
     * logs.
     */
    private fun sendToFlutter(method: String, args: Any?) {
        channel.invokeMethod(method, args, ResultCallback())
    }

    private fun registerBreadCrumbReceiver() {
        // Action names must match what local senders broadcast, since local receivers match only
        // by filter.
        val filter = IntentFilter("BreadCrumbNotification")
        registerReceiverSafely(breadCrumbReceiver, filter, true)
    }

    private fun registerPush(result: MethodChannel.Result) {
        // Auto-init is enabled before the token is fetched. The reply to Dart comes later, from
        // onTokenFetched.
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        fetchToken(result)
    }

    private fun registerPushReceiver() {
        val filter = IntentFilter("PushReceived")
        registerReceiverSafely(pushReceiver, filter, true)
    }

    private fun registerReceivers() {
        // If the flag is already true the method returns, so repeated onCreate-style calls don't
        // register twice.
        if (!receiversRegistered.compareAndSet(false, true)) return

        registerSdCardReceiver()
        registerUsbReceiver()
        registerBreadCrumbReceiver()
        registerPushReceiver()
    }

    private fun registerSdCardReceiver() {
        // Media broadcasts carry a file: data URI. An IntentFilter without a data scheme matches
        // only intents with no data, so without this line none of these actions would be received.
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
            addDataScheme("file")
        }
        // Media events are system broadcasts, so this uses context registration instead of
        // LocalBroadcastManager.
        registerReceiverSafely(sdCardReceiver, fsFilter, false)
    }

    private fun registerUsbReceiver() {
        val usbFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            // This USB state action is given as a raw string rather than a UsbManager constant.
            addAction("android.hardware.usb.action.USB_STATE")
        }
        registerReceiverSafely(usbReceiver, usbFilter, false)
    }

    /**
     * local chooses between in-process LocalBroadcastManager registration and Context
     * registration. Errors are logged and swallowed, so one failing receiver doesn't stop the
     * others in registerReceivers.
     */
    private fun registerReceiverSafely(receiver: BroadcastReceiver, filter: IntentFilter, local: Boolean) {
        try {
            if (local) {
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
            } else {
                registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            Timber.e(e, "Unable to register receiver")
        }
    }

    /**
     * Context.unregisterReceiver throws for a receiver that isn't registered. The catch keeps
     * onDestroy going in that case.
     */
    private fun unregisterReceiverSafely(receiver: BroadcastReceiver, local: Boolean) {
        try {
            if (local) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
            } else {
                unregisterReceiver(receiver)
            }
        } catch (e: Exception) {
            Timber.e(e, "Unable to unregister receiver")
        }
    }

    private fun fetchToken(result: MethodChannel.Result) {
        // getToken runs asynchronously, and its completion listener sends the single reply to
        // Dart.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task -> onTokenFetched(result, task) }
    }

    private fun onTokenFetched(result: MethodChannel.Result, task: Task<String>) {
        if (!task.isSuccessful) {
            val textError = "Failed to get firebase instance"
            Timber.e(textError)
            // The Dart error code is "Get token failed", with no message or details.
            result.error("Get token failed", null, null)
            return
        }

        val token = task.result
        Timber.i("Device token received")
        result.success(token)
    }

    private fun unregisterBreadCrumbReceiver() {
        unregisterReceiverSafely(breadCrumbReceiver, true)
    }

    private fun unregisterPush(result: MethodChannel.Result) {
        // The token task is started before deleteToken, so the reply can report the token that was
        // removed.
        val oldToken = FirebaseMessaging.getInstance().token

        FirebaseMessaging.getInstance().deleteToken()
            .addOnCompleteListener { task -> onTokenDeleted(result, oldToken, task) }
    }

    private fun onTokenDeleted(result: MethodChannel.Result, oldToken: Task<String>, taskDelete: Task<Void>) {
        if (!taskDelete.isSuccessful) {
            val textError = "Failed to delete firebase token"
            Timber.e(textError)
            result.error("Delete token failed", null, null)
            return
        }

        // Success returns the old token, so Dart knows which registration is gone.
        result.success(oldToken.result)
    }

    private fun unregisterPushReceiver() {
        unregisterReceiverSafely(pushReceiver, true)
    }

    private fun unregisterReceivers() {
        // Runs only if registration happened, so it mirrors registerReceivers one for one.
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

    /**
     * Called by the presenter through MainView. The picked folder returns under request code 156.
     */
    @SuppressLint("InlinedApi")
    override fun requestSdCardPermissions() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The result returns to onActivityResult under 156 and goes to handleSdCardPermissionsResults.
        startActivityForResult(intent, 156)
    }

    override fun requestWiFiSettings() {
        // Opens the system Wi-Fi settings. Whatever the user does, the return under 1 calls
        // handleWiFiSettingsResult.
        startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 1)
    }

    override fun requestLocationService(exception: ResolvableApiException) {
        // Shows the resolution dialog from Play services. Its outcome comes back under
        // LOCATION_SERVICE_REQUEST_CODE.
        exception.startResolutionForResult(this, LOCATION_SERVICE_REQUEST_CODE)
    }

    /**
     * The request codes share one when in onActivityResult, where the first matching branch wins.
     * For example, if LOCATION_SERVICE_REQUEST_CODE were 1, the Wi-Fi branch would handle location
     * results.
     */
    companion object {
        private const val CHANNEL_TAG = "flutter/android"
        /**
         * The id passed to NotificationHelper.cancelNotification for CLEAR_BADGE_NUMBER.
         */
        private const val NOTIFICATION_ID = 830
        private const val LOCATION_SERVICE_REQUEST_CODE = 2
    }

}
