/*
 * Contract for checking Wi-Fi state and joining or leaving a network.
 */
package com.melvoro.wgi.base_camp.common.model

import com.melvoro.wgi.base_camp.WiFiRequest

interface WiFiManager {

    fun isWiFiEnabled(): Boolean

    fun connect(wifiRequest: WiFiRequest)

    fun disconnect(ssid: String)
}
