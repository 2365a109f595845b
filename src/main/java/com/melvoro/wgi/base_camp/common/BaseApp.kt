/*
 * Application that builds the app's shared models on demand. In onCreate it publishes itself and
 * its application context in the companion. Reading instance or context before onCreate throws
 * UninitializedPropertyAccessException.
 */
package com.melvoro.wgi.base_camp.common

import android.app.Application
import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.melvoro.wgi.base_camp.common.model.LocalMediaModel
import com.melvoro.wgi.base_camp.common.model.WiFiManager
import com.melvoro.wgi.base_camp.common.model.WiFiManagerApi29
import com.melvoro.wgi.base_camp.common.model.WiFiManagerLegacy

/**
 * The application named in the manifest; it holds the models that MainPresenter uses by default.
 */
class BaseApp : Application() {

    val localMediaModel by lazy { LocalMediaModel() }

    val gson = Gson()

    /**
     * Chosen once, on first access: WiFiManagerApi29 from API level Q (29) up, WiFiManagerLegacy
     * below it.
     */
    val wifiManager: WiFiManager by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WiFiManagerApi29(this) else WiFiManagerLegacy(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
    }

    companion object {
        lateinit var instance: BaseApp
        lateinit var context: Context
    }
}
