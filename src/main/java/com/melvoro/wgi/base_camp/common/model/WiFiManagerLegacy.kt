/*
 * Joins a Wi-Fi network on older Android releases by saving a WifiConfiguration through
 * WifiManager, enabling it, and waiting for broadcasts to confirm the link. connect() answers true
 * at once when the connected SSID already matches. Otherwise it registers a receiver for Wi-Fi
 * state and signal changes, schedules cancelTask on the main looper as a timeout, and adds and
 * enables the network. receiverRegistered lets only the first of the receiver, the timeout or the
 * failure path unregister the receiver and answer. After a confirmed join, networkCallback binds
 * the process to Wi-Fi and, on loss, runs disconnect and the request's connectionLostHandler.
 * disconnect() deletes the saved configuration and removes the binding unless the current link is
 * being kept.
 */
package com.melvoro.wgi.base_camp.common.model

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.melvoro.wgi.base_camp.WiFiRequest
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class WiFiManagerLegacy(private val context: Context) : WiFiManager {

    private val handler = Handler(Looper.getMainLooper())
    private val wifiManager =  context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Replaced on each new attempt; the flag below tells whether it is registered.
     */
    private var receiver: BroadcastReceiver? = null
    private var wifiRequest: WiFiRequest? = null
    /**
     * Read by disconnect(ssid); when true, the call does nothing.
     */
    private var keepCurrentConnection = false
    /**
     * True from the start of an attempt until a path claims it; the claiming path must unregister
     * the receiver and cancel or skip the timeout.
     */
    private val receiverRegistered = AtomicBoolean(false)
    /**
     * True while networkCallback is registered, which also marks a link that this manager joined.
     */
    private val isDefault = AtomicBoolean(false)
    /**
     * Assigned each time an attempt starts; it is removed from the handler whenever the receiver
     * wins or a failure occurs.
     */
    lateinit var cancelTask: Runnable

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The request only names the Wi-Fi transport, so any Wi-Fi network that becomes
            // available is bound.
            connectivityManager.bindProcessToNetwork(network)
        }

        override fun onLost(network: Network) {
            // Losses are ignored when no request is recorded; the request is kept after success so
            // that a later loss can be reported.
            val request = wifiRequest ?: return
            Timber.i("Network loss detected")
            disconnect(request.ssid)
            request.connectionLostHandler.invoke()
            wifiRequest = null
        }
    }

    override fun isWiFiEnabled(): Boolean {
        return wifiManager.isWifiEnabled
    }

    override fun connect(wifiRequest: WiFiRequest) {
        val ssid = wifiRequest.ssid
        val password = wifiRequest.password
        val result = wifiRequest.result
        this.wifiRequest = wifiRequest

        Timber.i("Connect WiFi $ssid")

        // Wi-Fi is switched on without waiting; the WIFI_STATE_CHANGED broadcast that follows
        // re-runs the SSID check.
        if (!isWiFiEnabled()) {
            wifiManager.isWifiEnabled = true
        }

        // Quoted to match WifiInfo.ssid and WifiConfiguration.SSID; for example, Cam becomes
        // "Cam".
        val newSsid = String.format("\"%s\"", ssid)
        val currentSsid = getSsid()
        Timber.i("current ssid $currentSsid, expected $newSsid")
        if (newSsid == currentSsid) {
            Timber.i("Skip connect")
            // A link that this manager joined stays ours to drop on disconnect.
            keepCurrentConnection = !isDefault.get()
            result.success(true)
        } else {
            keepCurrentConnection = false
            // If an attempt is already waiting, nothing is registered and this call's result is
            // not answered here, although this.wifiRequest has already been replaced.
            if (receiverRegistered.compareAndSet(false, true)) {
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Each state or RSSI broadcast acts as a poll; the first one that finds
                        // the target SSID connected claims the flag.
                        if (newSsid == getSsid() && receiverRegistered.compareAndSet(true, false)) {
                            setDefaultNetwork()
                            context.unregisterReceiver(this)
                            handler.removeCallbacks(cancelTask)
                            result.success(true)
                        }
                    }
                }

                val intentFilter = IntentFilter().apply {
                    addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    // RSSI changes keep arriving while the device is connected, so the check runs
                    // again even after the state stops changing.
                    addAction(WifiManager.RSSI_CHANGED_ACTION)
                }

                context.registerReceiver(receiver, intentFilter)

                cancelTask = object : Runnable {
                    override fun run() {
                        if (receiverRegistered.compareAndSet(true, false)) {
                            Timber.e("WiFi connection timeout")
                            context.unregisterReceiver(receiver)
                            // The flag is already false, so disconnect() skips the receiver and
                            // only removes the saved entry and the binding.
                            disconnect(ssid)
                            result.success(false)
                        }
                    }
                }

                // Fires after CONNECTION_DELAY, which is 40 000 ms or 40 seconds.
                handler.postDelayed(cancelTask, CONNECTION_DELAY)

                try {
                    // Throws when addNetwork returns -1.
                    enableNetwork(newSsid, password)
                } catch (e: Exception) {
                    Timber.e("WiFi connection error: $e")
                    if (receiverRegistered.compareAndSet(true, false)) {
                        context.unregisterReceiver(receiver)
                        handler.removeCallbacks(cancelTask)
                        // The failure text is passed as the error code, with a null message.
                        result.error("Configuration failed " + e, null, null)
                    }
                }
            }
        }
    }

    override fun disconnect(ssid: String) {
        if (!keepCurrentConnection) {
            Timber.i("Disconnect WiFi: $ssid")
            val newSsid = String.format("\"%s\"", ssid)
            if (receiverRegistered.compareAndSet(true, false)) {
                context.unregisterReceiver(receiver)
                handler.removeCallbacks(cancelTask)
            }
            // Finds the first saved entry whose quoted SSID matches and removes it by its
            // networkId.
            var networkIndex = -1
            val configuredNetworks = wifiManager.configuredNetworks
            for (i in configuredNetworks.indices) {
                if (configuredNetworks[i].SSID == newSsid) {
                    networkIndex = i
                    break
                }
            }
            if (networkIndex != -1) {
                wifiManager.removeNetwork(wifiManager.configuredNetworks[networkIndex].networkId)
            }
            removeDefaultNetwork()
        }
    }

    private fun enableNetwork(newSsid: String, password: String?) {
        var networkIndex = -1
        val configuredNetworks = wifiManager.configuredNetworks
        for (i in configuredNetworks.indices) {
            if (configuredNetworks[i].SSID == newSsid) {
                networkIndex = i
                break
            }
        }
        // An older entry for the same SSID is removed first, so the new configuration with this
        // password takes its place.
        if (networkIndex != -1) {
            wifiManager.removeNetwork(wifiManager.configuredNetworks[networkIndex].networkId)
        }
        val networkId = wifiManager.addNetwork(getNewConfiguration(newSsid, password))
        if (networkId == -1) {
            throw Exception("Can't update network settings")
        } else {
            // Passing true also disables the other saved networks, so the device tries to attach
            // to this one.
            wifiManager.enableNetwork(networkId, true)
        }
    }

    private fun setDefaultNetwork() {
        // The callback is registered at most once, because registering the same callback again
        // throws.
        if (isDefault.compareAndSet(false, true)) {
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().apply {
                    addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                }.build(), networkCallback
            )
        }
    }

    private fun removeDefaultNetwork() {
        // The process binding is dropped before the callback is unregistered; a failed unregister
        // is ignored.
        if (isDefault.compareAndSet(true, false)) {
            connectivityManager.bindProcessToNetwork(null)
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {}
        }
    }

    private fun getNewConfiguration(newSsid: String, password: String?): WifiConfiguration {
        val conf = WifiConfiguration()
        conf.SSID = newSsid
        // A passphrase must be quoted, so secret is stored as "secret"; a null or empty password
        // yields an open network with KeyMgmt.NONE.
        if (!password.isNullOrEmpty()) {
            conf.preSharedKey = String.format("\"%s\"", password)
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }
        return conf
    }

    @SuppressLint("MissingPermission")
    private fun getSsid(): String? {
        Timber.i("network ${wifiManager.connectionInfo}")
        // The SSID is returned only when the supplicant reports COMPLETED and the score parsed
        // from WifiInfo's text is not 0; otherwise an empty string is returned.
        if (wifiManager.connectionInfo?.supplicantState == SupplicantState.COMPLETED &&
            getScore(wifiManager.connectionInfo?.toString()) != 0) {
            return wifiManager.connectionInfo?.ssid
        }
        return ""
    }

    private fun getScore(info: String?): Int? {
        // Takes the text after the last "score: ", so "... score: 60" gives 60; null info gives
        // null, which is not 0.
        val score = info?.substringAfterLast("score: ")
        return score?.toInt()
    }

    companion object {
        /**
         * Timeout in milliseconds for a legacy connection attempt.
         */
        const val CONNECTION_DELAY = 40000L
    }
}
