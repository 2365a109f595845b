package com.melvoro.wgi.base_camp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** Android 10 and later: WiFiManagerApi29 asks the system for the camera's network. */
@RunWith(RobolectricTestRunner::class)
class WiFiTest {

    private lateinit var app: FlutterSide
    private lateinit var wifi: WifiManager
    private lateinit var connectivity: ConnectivityManager
    private val network = ShadowNetwork.newInstance(7)
    private val camera = mapOf("ssid" to "CAM", "password" to "secret99")

    @Before
    fun setUp() {
        app = FlutterSide.start()
        wifi = app.activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivity = app.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun callback() = shadowOf(connectivity).networkCallbacks.single()

    private fun requested(): WifiNetworkSpecifier {
        val registrations = ReflectionHelpers.getStaticField<Map<*, *>>(ShadowConnectivityManager::class.java, "networkCallbacks")
        val request = ReflectionHelpers.getField<NetworkRequest>(registrations.values.single(), "request")
        return request.networkSpecifier as WifiNetworkSpecifier
    }

    @Test
    fun connectAnswersTrueOnceTheNetworkIsAvailableAndDisconnectReleasesIt() {
        val reply = app.send("Method.CONNECT_WIFI", camera)
        assertEquals("CAM", requested().ssidPatternMatcher.path)
        assertEquals("\"secret99\"", requested().wifiConfiguration.preSharedKey)
        FlutterSide.idle()
        assertFalse(reply.answered)

        callback().onAvailable(network)
        assertEquals(true, FlutterSide.await(reply).value)
        assertEquals(network, connectivity.boundNetworkForProcess)
        // Asked again once joined, it answers at once; disconnect still releases the request.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("CAM") })
        assertEquals(true, app.call("Method.CONNECT_WIFI", camera).value)

        assertEquals(true, app.call("Method.DISCONNECT_WIFI", mapOf("ssid" to "CAM")).value)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun unavailableNetworkDisconnectWhileConnectingOrWiFiOffAnswersFailure() {
        val reply = app.send("Method.CONNECT_WIFI", camera)
        callback().onUnavailable()
        assertEquals(false, FlutterSide.await(reply).value)

        val dropped = app.send("Method.CONNECT_WIFI", camera)
        app.call("Method.DISCONNECT_WIFI", mapOf("ssid" to "CAM"))
        assertEquals(false, FlutterSide.await(dropped).value)

        wifi.isWifiEnabled = false
        assertEquals("wifi_disabled", app.call("Method.CONNECT_WIFI", camera).errorCode)
    }

    @Test
    fun alreadyOnThatSsidAnswersAtOnceAndDisconnectKeepsTheConnection() {
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("CAM") })
        connectivity.bindProcessToNetwork(network)
        assertEquals(true, app.call("Method.CONNECT_WIFI", camera).value)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

        app.call("Method.DISCONNECT_WIFI", mapOf("ssid" to "CAM"))
        assertEquals(network, connectivity.boundNetworkForProcess)
    }

    @Test
    fun secondConnectWhilePendingGetsNoReplyAndALostNetworkUnbinds() {
        val first = app.send("Method.CONNECT_WIFI", camera)
        val second = app.send("Method.CONNECT_WIFI", camera)
        callback().onAvailable(network)
        assertEquals(true, FlutterSide.await(first).value)
        assertFalse(FlutterSide.await(second, 300).answered)

        callback().onLost(network)
        FlutterSide.idle()
        assertNull(connectivity.boundNetworkForProcess)
    }
}
