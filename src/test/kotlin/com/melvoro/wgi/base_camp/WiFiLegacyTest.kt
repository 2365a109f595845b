package com.melvoro.wgi.base_camp

import android.content.Context
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** Before Android 10: BaseApp joins WiFiManagerLegacy, which saves and enables a configuration. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [28])
// The legacy Wi-Fi path draws nothing; below SDK 35 the native runtime has no Arm build.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class WiFiLegacyTest {

    private lateinit var app: FlutterSide
    private lateinit var wifi: WifiManager
    private val camera = mapOf("ssid" to "CAM", "password" to "secret99")

    @Before
    fun setUp() {
        app = FlutterSide.start()
        wifi = app.activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /** The phone joins the SSID, as the supplicant reports it. */
    private fun join(ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        ReflectionHelpers.setField(info, "score", 60)
        shadowOf(wifi).setConnectionInfo(info)
    }

    private fun saved() = wifi.configuredNetworks.filter { it.SSID == "\"CAM\"" }

    @Test
    fun connectSavesTheNetworkAndAnswersTrueWhenABroadcastFindsItJoined() {
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"CAM\"" })
        wifi.isWifiEnabled = false
        val reply = app.send("Method.CONNECT_WIFI", camera)
        assertTrue(wifi.isWifiEnabled)
        assertEquals("\"secret99\"", saved().single().preSharedKey)
        assertTrue(shadowOf(wifi).isNetworkEnabled(saved().single().networkId))

        app.activity.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
        FlutterSide.idle()
        assertFalse(reply.answered)
        join("CAM")
        app.activity.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
        assertEquals(true, FlutterSide.await(reply).value)
        // Asked again once joined, it answers at once; disconnect still drops what connect saved.
        assertEquals(true, app.call("Method.CONNECT_WIFI", camera).value)

        join("HOME")
        assertEquals(true, app.call("Method.DISCONNECT_WIFI", mapOf("ssid" to "CAM")).value)
        assertTrue(saved().isEmpty())
    }

    @Test
    fun connectAnswersFalseWhenTheDelayPasses() {
        val reply = app.send("Method.CONNECT_WIFI", camera)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39))
        assertFalse(reply.answered)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(false, reply.value)
    }

    @Test
    fun alreadyJoinedAnswersAtOnce() {
        join("CAM")
        assertEquals(true, app.call("Method.CONNECT_WIFI", camera).value)
        assertTrue(saved().isEmpty())
    }
}
