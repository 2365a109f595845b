/*
 * Screen callbacks that ask the user to resolve location service, open Wi-Fi settings or grant SD
 * card access.
 */
package com.melvoro.wgi.base_camp

import android.content.IntentSender
import com.google.android.gms.common.api.ResolvableApiException

interface MainView {

    @Throws(IntentSender.SendIntentException::class)
    fun requestLocationService(exception: ResolvableApiException)

    fun requestWiFiSettings()

    fun requestSdCardPermissions()
}
