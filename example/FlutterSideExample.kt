/*
 * Replays a calls file against the app under Robolectric, printing every reply and every call the
 * app makes back to Flutter. run starts the activity, from a deep link if one is given, and may
 * mount a copy of a sample card. It then reads the file line by line. Plain lines go to call as a
 * method name plus JSON arguments. Lines starting with "!" go to event, which acts as the host.
 * After each line, waitForReplies idles the main looper, prints what has come and drops answered
 * calls from pending.
 */
package com.melvoro.wgi.base_camp

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.externalstorage.FolderDocumentsProvider
import com.google.gson.Gson
import com.melvoro.wgi.base_camp.common.model.LocalMediaModel
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Plays the Flutter (Dart) side of the app and the host's part, from a calls file (README):
 * mvn -q test -Dtest=FlutterSideExample -Dcalls=example/calls.txt -Dsdcard=src/test/resources/sdcard/1A2B-3C4D
 */
@RunWith(RobolectricTestRunner::class)
class FlutterSideExample {

    private lateinit var app: FlutterSide
    /**
     * Calls sent but not yet printed, as method name and reply. Entries leave only in
     * waitForReplies, once answered.
     */
    private val pending = mutableListOf<Pair<String, Reply>>()
    /**
     * Count of messenger.invoked entries already printed, so each invocation is printed once.
     */
    private var printedInvokes = 0
    private val network = ShadowNetwork.newInstance(1)

    @Test
    fun run() {
        // An empty -Dlink counts as none, so the activity starts without an intent.
        val link = System.getProperty("link")?.takeIf { it.isNotEmpty() }
        app = FlutterSide.start(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        System.getProperty("sdcard")?.takeIf { it.isNotEmpty() }?.let { sdcard ->
            // The card is a copy, so that moving and deleting leave the sample as it is.
            val card = File(Files.createTempDirectory("sdcard").toFile(), File(sdcard).name)
            File(sdcard).copyRecursively(card)
            // The copy keeps the sample's folder name, since mountCard uses that name as the
            // card's uuid. For example, .../sdcard/1A2B-3C4D mounts as 1A2B-3C4D.
            FlutterSide.mountCard(card)
        }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val text = line.replace("\$ROOTPATH", LocalMediaModel.APP_DIR_FULL_PATH)
            if (text.startsWith("!")) event(text.substring(1).split(" ")) else call(text)
            // Waits up to two seconds per line. A reply still missing stays pending and may be
            // printed after a later line, or reported as "no reply" at the end.
            waitForReplies(2000)
        }
        waitForReplies(3000)
        pending.forEach { println("${it.first} -> no reply") }
    }

    private fun call(text: String) {
        val name = text.substringBefore(" ")
        // Everything after the first space is JSON. With no space, the arguments are null.
        val json = text.substringAfter(" ", "")
        pending.add(name to app.send(name, if (json.isEmpty()) null else Gson().fromJson(json, Any::class.java)))
        // After a clear call, waits for it and prints the ids of the notifications still shown.
        if (name.startsWith("Method.CLEAR_")) {
            waitForReplies(2000)
            println("notifications: ${shadowOf(notifications()).activeNotifications.map { it.id }}")
        }
    }

    private fun event(words: List<String>) {
        println("! ${words.joinToString(" ")}")
        val argument = words.getOrNull(1)
        val connectivity = app.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        when (words[0]) {
            "pick" -> if (argument == null) app.answerPicker(Activity.RESULT_CANCELED, null) else {
                val dir = File(argument).apply { mkdirs() }
                // Roots are keyed by folder name, so a folder is served once. A later pick of
                // another folder with the same name gets the first folder's root.
                if (dir.name !in FolderDocumentsProvider.roots) FlutterSide.serve(dir.name, dir.absoluteFile)
                app.pickTree(dir.name)
            }
            "link" -> app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
            "broadcast" -> app.activity.sendBroadcast(Intent(argument, words.getOrNull(2)?.let { Uri.parse(it) }))
            "local" -> LocalBroadcastManager.getInstance(app.activity)
                .sendBroadcast(Intent(argument).putExtra("id", words.getOrNull(2)))
            "network" -> shadowOf(connectivity).networkCallbacks.forEach {
                // Every registered callback gets the event. "available" and "unavailable" map to
                // their own callbacks; any other word, or none, reports the network as lost.
                when (argument) {
                    "available" -> it.onAvailable(network)
                    "unavailable" -> it.onUnavailable()
                    else -> it.onLost(network)
                }
            }
            "notify" -> notifications().notify(argument!!.toInt(), Notification.Builder(app.activity, "push").build())
        }
    }

    private fun notifications() = app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Prints what has come, waiting at most the given time for the replies still pending. */
    private fun waitForReplies(millis: Long) {
        // The loop runs at least once, so invocations caused by an event with no pending call are
        // still printed.
        val end = System.currentTimeMillis() + millis
        do {
            FlutterSide.idle()
            // filter builds a new list, so removing from pending inside forEach does not disturb
            // the iteration.
            pending.filter { it.second.answered }.forEach { (name, reply) ->
                println("$name -> ${describe(reply)}")
                pending.remove(name to reply)
            }
            // Prints only invocations newer than the last count. For example, with 3 printed and 5
            // logged, the last 2 are printed.
            app.messenger.invoked.drop(printedInvokes).forEach { println("<- ${it.method} ${it.arguments}") }
            printedInvokes = app.messenger.invoked.size
            Thread.sleep(10)
        } while (pending.isNotEmpty() && System.currentTimeMillis() < end)
    }

    private fun describe(reply: Reply): String {
        val value = reply.value
        return when {
            // The checks run in order: not implemented, then any error, then bytes, then any other
            // value.
            reply.notImplemented -> "not implemented"
            reply.errorCode != null || reply.errorMessage != null -> "error: ${reply.errorCode} ${reply.errorMessage}"
            value is ByteArray -> {
                // Only the bounds are decoded, so no bitmap is built. A width of zero or less
                // prints just the size, e.g. "success: 3 bytes".
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(value, 0, value.size, bounds)
                "success: ${value.size} bytes" + if (bounds.outWidth > 0) ", ${bounds.outWidth}x${bounds.outHeight} image" else ""
            }
            else -> "success: $value"
        }
    }
}
