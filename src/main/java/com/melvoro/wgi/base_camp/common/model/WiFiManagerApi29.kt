/*
 * Joins the Wi-Fi network named by a WiFiRequest on Android 10 and later by asking
 * ConnectivityManager for a network that matches a WifiNetworkSpecifier, then reports the outcome
 * through the request's result. connect() either answers true at once when the current SSID
 * already matches, or stores the request, releases any earlier callback and calls requestNetwork.
 * The shared networkCallback then binds the process and answers true, or answers false when the
 * network is unavailable. Three atomic flags carry the state: isConnecting stops overlapping
 * attempts and decides who answers, isRequested marks a link held by our own request, and
 * keepCurrentConnection lets disconnect() leave a reused link alone.
 */
package com.melvoro.wgi.base_camp.common.model

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.melvoro.wgi.base_camp.WiFiRequest
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

@RequiresApi(Build.VERSION_CODES.Q)
class WiFiManagerApi29(context: Context) : WiFiManager {

    private val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = (context.applicationContext.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced by each call to connect(); on loss it is invoked at most once and then cleared, and
     * it is also cleared when the network is unavailable.
     */
    private var connectionLostHandler: (() -> Unit)? = null
    /**
     * The request still waiting for an answer; it is cleared after each answer so that a later
     * callback cannot answer it twice.
     */
    private var wifiRequest: WiFiRequest? = null
    private val keepCurrentConnection: AtomicBoolean = AtomicBoolean(false)
    private val isConnecting: AtomicBoolean = AtomicBoolean(false)
    private val isRequested: AtomicBoolean = AtomicBoolean(false)

    /**
     * onAvailable, onLost and onUnavailable post their work to the main looper, so it runs on the
     * same thread as other work posted there.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                Timber.i("WiFi is connected: ${wifiManager.connectionInfo?.ssid}")
                isConnecting.compareAndSet(true, false)
                // Binding sends this process's sockets over the requested network even when that
                // network has no internet access.
                connectivityManager.bindProcessToNetwork(network)
                wifiRequest?.result?.success(true)
                wifiRequest = null
            }
        }

        override fun onLost(network: Network) {
            handler.post {
                Timber.i("WiFi is lost: ${wifiManager.connectionInfo?.ssid}")
                // Releases the callback and the process binding unless keepCurrentConnection is
                // set.
                disconnect()
                connectionLostHandler?.invoke()
                connectionLostHandler = null
            }
        }

        override fun onUnavailable() {
            handler.post {
                Timber.e("Unable to connect to the WiFi hotspot")
                isConnecting.compareAndSet(true, false)
                wifiRequest?.result?.success(false)
                wifiRequest = null
                connectionLostHandler = null
            }
        }
    }

    override fun isWiFiEnabled(): Boolean {
        return wifiManager.isWifiEnabled
    }

    override fun connect(wifiRequest: WiFiRequest) {
        val ssid = wifiRequest.ssid
        val password = wifiRequest.password
        connectionLostHandler = wifiRequest.connectionLostHandler

        Timber.i("Connect WiFi: $ssid")
        // WifiInfo reports a UTF-8 SSID in double quotes, so "Cam" is compared as "\"Cam\""; a
        // null connectionInfo never matches, so a new request is made.
        if ("\"$ssid\"" == wifiManager.connectionInfo?.ssid) {
            Timber.i("Already connected")
            wifiRequest.result.success(true)
            // Reusing a link that no request of ours holds sets this so disconnect() leaves the
            // process binding in place; a link that our request made is still released.
            keepCurrentConnection.set(!isRequested.get())
        } else {
            keepCurrentConnection.set(false)
            // Only one attempt passes at a time; a second call made while one is pending only
            // logs, and this call does not answer its result.
            if (isConnecting.compareAndSet(false, true)) {
                this.wifiRequest = wifiRequest
                if (!isWiFiEnabled()) {
                    Timber.e("WiFi is disabled")
                    // Whichever path switches isConnecting back to false answers the request, so
                    // the callbacks and disconnect(ssid) cannot answer it again.
                    if (isConnecting.compareAndSet(true, false)) {
                        wifiRequest.result.error(WIFI_DISABLED_CODE, "WiFi is disabled", null)
                    }
                    return
                }
                val specifier = WifiNetworkSpecifier.Builder().apply {
                    setSsid(ssid)
                    // With no password, the specifier describes an open network.
                    if (password != null) {
                        setWpa2Passphrase(password)
                    }
                }.build()

                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build()
                try {
                    // A callback still registered for an earlier network would make this throw.
                    disconnect()
                    connectivityManager.requestNetwork(request, networkCallback)
                    // Set only after requestNetwork returns without throwing.
                    isRequested.set(true)
                } catch (e: Exception) {
                    Timber.e("WiFi connection error: $e")
                    if (isConnecting.compareAndSet(true, false)) {
                        wifiRequest.result.error(WIFI_CONFIG_FAILED_CODE, "WiFi connection failed $e", null)
                    }
                }
            } else {
                Timber.d("Connection is already in progress")
            }
        }
    }

    /**
     * Exceptions are swallowed because unregisterNetworkCallback throws IllegalArgumentException
     * for a callback that is not registered; isConnecting and wifiRequest are left untouched.
     */
    internal fun disconnect() {
        if (!keepCurrentConnection.get()) {
            isRequested.set(false)
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
                connectivityManager.bindProcessToNetwork(null)
            } catch (_: Exception) {}
        }
    }

    override fun disconnect(ssid: String) {
        Timber.i("Disconnect WiFi: $ssid")
        // A pending attempt is answered false, as when the network is unavailable.
        if (isConnecting.compareAndSet(true, false)) {
            wifiRequest?.result?.success(false)
            wifiRequest = null
        }
        // When the link is being kept, this call only answers the pending attempt.
        disconnect()
    }

    companion object {
        /**
         * Passed as error codes to result.error by connect().
         */
        private const val WIFI_CONFIG_FAILED_CODE = "wifi_config_failed"
        private const val WIFI_DISABLED_CODE = "wifi_disabled"
    }
}
