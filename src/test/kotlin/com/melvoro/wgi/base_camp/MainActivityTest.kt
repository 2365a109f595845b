/*
 * Drives MainActivity from the Dart side through FlutterSide. It checks both the replies and the
 * calls the activity makes back on the channel, read from messenger.invoked. It covers the media
 * root, push tokens, clearing notifications and uptime. It also covers deep links from the launch
 * intent and from new intents, broadcasts forwarded while the activity lives, and the answers to
 * unknown methods and badly shaped arguments.
 */
package com.melvoro.wgi.base_camp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val link = "basecamp://media/42"

    /**
     * Pairs each call back with its arguments so a whole log can be compared with one list.
     */
    private fun FlutterSide.invoked() = messenger.invoked.map { it.method to it.arguments }

    @Test
    fun fetchRootPathAnswersTheAppFolderInDcim() {
        val reply = FlutterSide.start().call("Method.FETCH_ROOTPATH")
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // The media root is the WGIMedia folder inside the public DCIM folder.
        assertEquals("$dcim/WGIMedia", reply.value)
    }

    @Test
    fun registerPushAnswersTheTokenAndUnregisterAnswersTheOldOne() {
        val app = FlutterSide.start()
        // Registering enables auto init and answers a token. Unregistering answers that same
        // token, and registering again answers a new one.
        val token = app.call("Method.REGISTER_PUSH").value as String
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertEquals(token, app.call("Method.UNREGISTER_PUSH").value)
        assertNotEquals(token, app.call("Method.REGISTER_PUSH").value)
    }

    @Test
    fun clearBadgeCancelsNotification830AndClearNotificationsAll() {
        val app = FlutterSide.start()
        val notifications = app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = Notification.Builder(app.activity, "push").build()
        notifications.notify(1, notification)
        // Two notifications are shown. The badge call removes only 830; the clear call then
        // removes the rest.
        notifications.notify(830, notification)
        app.call("Method.CLEAR_BADGE_NUMBER")
        assertEquals(listOf(1), shadowOf(notifications).activeNotifications.map { it.id })
        assertTrue(app.call("Method.CLEAR_NOTIFICATIONS").answered)
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun getUptimeAnswersElapsedRealtime() {
        val reply = FlutterSide.start().call("Method.GET_UPTIME")
        // The exact equality needs the clock not to move between the reply and the check.
        assertEquals(SystemClock.elapsedRealtime(), reply.value)
    }

    @Test
    fun initialDeepLinkIsHandedToFlutterWhenChecked() {
        val launched = FlutterSide.start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // The launch link is not sent on its own. Only CHECK_INITIAL_DEEP_LINK hands it over, as
        // one HANDLE_DEEP_LINK call with the link string, and answers true.
        assertEquals(true, launched.call("Method.CHECK_INITIAL_DEEP_LINK").value)
        assertEquals(listOf("Method.HANDLE_DEEP_LINK" to link), launched.invoked())

        val plain = FlutterSide.start()
        assertEquals(false, plain.call("Method.CHECK_INITIAL_DEEP_LINK").value)
        assertTrue(plain.invoked().isEmpty())
    }

    @Test
    fun newViewIntentsAreDeepLinks() {
        val app = FlutterSide.start()
        // Only VIEW intents are handed on; the SEND intent before it leaves no call in the log.
        app.controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("basecamp://other")))
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(listOf("Method.HANDLE_DEEP_LINK" to link), app.invoked())
    }

    private fun broadcastAll(app: FlutterSide) {
        app.activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/CARD")))
        app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        val local = LocalBroadcastManager.getInstance(app.activity)
        local.sendBroadcast(Intent("BreadCrumbNotification").putExtra("id", "crumb-1"))
        local.sendBroadcast(Intent("PushReceived"))
        // Broadcasts are delivered on the main looper, so it is idled before the log is read.
        FlutterSide.idle()
    }

    @Test
    fun broadcastsReachFlutterUntilTheActivityIsDestroyed() {
        val app = FlutterSide.start()
        broadcastAll(app)
        // The state is read after the broadcasts, and both card-state calls must carry this same
        // value.
        val state = app.call("Method.FETCH_CARD_STATE").value
        assertEquals(
            listOf(
                "Method.HANDLE_CARD_STATE" to state,
                "Method.HANDLE_CARD_STATE" to state,
                "Method.BREAD_CRUMB" to "crumb-1",
                "Method.RECEIVE_PUSH" to emptyMap<String, Any>()
            ),
            app.invoked()
        )

        app.controller.pause().stop().destroy()
        // The log is cleared so that any call after destroy would show. None may appear, since the
        // receivers must be gone.
        app.messenger.invoked.clear()
        broadcastAll(app)
        assertTrue(app.invoked().isEmpty())
    }

    @Test
    fun unknownMethodsAndArgumentsThatDontFit() {
        val app = FlutterSide.start()
        assertTrue(app.call("Method.FLY").notImplemented)
        // A plain string and null both fail the argument check with the same error.
        for (arguments in listOf("IMG_1.jpg", null)) {
            val reply = app.call("Method.GET_THUMBNAIL", arguments)
            assertEquals("flutter/android", reply.errorCode)
            assertEquals("Not valid arguments", reply.errorMessage)
        }
    }
}
