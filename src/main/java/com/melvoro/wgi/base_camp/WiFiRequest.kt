/*
 * Holds Wi-Fi credentials, the Flutter call result to answer, and a connection-lost callback.
 */
package com.melvoro.wgi.base_camp

import io.flutter.plugin.common.MethodChannel

class WiFiRequest(
    val ssid: String,
    val password: String,
    val result: MethodChannel.Result,
    val connectionLostHandler: () -> Unit
)
