/*
 * Answers Flutter method-channel calls for the Android side. It handles media paths, thumbnails,
 * SD card permission and file operations, Wi-Fi connect and disconnect, location settings checks,
 * and sharing files to a gallery location or to other apps. Blocking work runs in GlobalScope on
 * Dispatchers.IO, and each reply is sent from a coroutine on Dispatchers.Main. Some calls need a
 * system screen before they can be answered, so their MethodChannel.Result is parked in a field;
 * the attached MainView opens that screen, and a matching handle method answers later. Without an
 * attached view, those requests are answered at once with a denied or false value.
 */
package com.melvoro.wgi.base_camp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.melvoro.wgi.base_camp.common.BaseApp
import com.melvoro.wgi.base_camp.common.data.CardData
import com.melvoro.wgi.base_camp.common.files.FileUtils
import com.melvoro.wgi.base_camp.common.files.ShareUtils
import com.melvoro.wgi.base_camp.common.model.LocalMediaModel
import com.melvoro.wgi.base_camp.common.model.MediaType
import com.melvoro.wgi.base_camp.common.model.StorageType
import com.melvoro.wgi.base_camp.common.model.WiFiManager
import com.melvoro.wgi.base_camp.common.sd.SdCardUtils
import com.melvoro.wgi.base_camp.common.utils.mapFlutterAccuracy

import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class MainPresenter(
    private val localMediaModel: LocalMediaModel = BaseApp.instance.localMediaModel,
    internal val gson: Gson = BaseApp.instance.gson,
    private val wifiManager: WiFiManager = BaseApp.instance.wifiManager
) {

    companion object {
        /**
         * Used as the error code in every result.error reply sent from a coroutine.
         */
        internal val TAG = MainPresenter::class.java.simpleName
    }

    /**
     * Set by attachView and cleared by detachView; requests that must open a system screen check
     * it before parking their result.
     */
    private var view: MainView? = null
    /**
     * Holds only the most recent fetch, so after two fetchSdFiles calls, cancelFetchSdFiles
     * cancels only the second.
     */
    private var fetchSDFilesJob: Job? = null
    /**
     * Set by prepareShareFileToGallery and answered, then cleared, by shareFileToGallery.
     */
    internal var shareFileResult: MethodChannel.Result? = null
    internal var shareFileUri: List<Uri>? = null
    /**
     * A new requestCardPermissions call overwrites it, so only the latest caller gets the answer
     * from handleSdCardPermissionsResults.
     */
    private var sdPermissionResult: MethodChannel.Result? = null
    /**
     * onPermissionsResult answers every result in this list with one value and then empties it.
     */
    private val permissionResultsList: MutableList<MethodChannel.Result> = mutableListOf()
    /**
     * The last request passed to connectWiFi, kept so handleWiFiSettingsResult can repeat the same
     * connect.
     */
    private var wifiRequest: WiFiRequest? = null
    /**
     * Starts as a default request; changeLocationSettings replaces it and requestLocationService
     * checks the device settings against it.
     */
    private var locationRequest = LocationRequest.create()
    /**
     * Parked by requestLocationService while the resolution screen is shown;
     * handleLocationServiceResult answers it once.
     */
    private var locationServiceResult: MethodChannel.Result? = null


    fun attachView(view: MainView) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun fetchInternalRootPath(result: MethodChannel.Result, context: Activity) {
        // Replies with the app-specific external files directory plus a WGIMedia folder, for
        // example <dir>/WGIMedia.
        result.success(context.getExternalFilesDir(null)?.path + File.separator + "WGIMedia")
    }


    fun fetchRootPath(result: MethodChannel.Result) {
        result.success(LocalMediaModel.APP_DIR_FULL_PATH)
    }

    fun fetchCardPath(result: MethodChannel.Result) {
        result.success(SdCardUtils.sdCardMediaPath)
    }

    fun fetchCardState(): String {
        // With no card recorded, an empty CardData is serialised, so the caller always receives a
        // JSON object, never null.
        return gson.toJson(SdCardUtils.sdCard ?: CardData())
    }

    fun getImageBytes(
        path: String,
        type: String,
        storage: String,
        context: Activity,
        result: MethodChannel.Result
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Only path is used to read the bytes; type and storage take no part here.
                val bytes = SdCardUtils.getImageBytes(
                    context = context,
                    uriString = path
                )
                // Launched as a child of the IO coroutine so the reply is sent on the main thread,
                // where Flutter expects method-channel results.
                this.launch(Dispatchers.Main) {
                    if (bytes != null) {
                        result.success(bytes)
                    } else {
                        // A null byte array means the read failed; the path is sent back as the
                        // error details.
                        result.error(TAG, "Unable to copy file", path)
                    }
                }
            } catch (e: Exception) {
                this.launch(Dispatchers.Main) {

                    result.error(TAG, "Unable to getImageBytes", path)

                }
            }


        }
    }

    fun getThumbnail(
        path: String,
        type: String,
        storage: String,
        result: MethodChannel.Result
    ) {
        // valueOf throws before any work starts when type or storage does not exactly match an
        // enum constant name. On success, the reply comes only if the model invokes onThumbnail.
        localMediaModel.getThumbnail(
            path = path,
            type = MediaType.valueOf(type),
            storageType = StorageType.valueOf(storage),
            onThumbnail = { data ->
                result.success(data)
            }
        )
    }

    fun cancelGetThumbnail(path: String, result: MethodChannel.Result) {
        // Answers true straight away, whether or not a thumbnail was being produced for that path.
        localMediaModel.cancelGetThumbnail(path = path)
        result.success(true)
    }

    fun checkSdCardPermissions(result: MethodChannel.Result) {
        result.success(checkSdCardPermissions())
    }

    /**
     * Returns PERMISSION_DENIED when no card is known; otherwise returns the granted state for
     * that card's uid.
     */
    private fun checkSdCardPermissions(): Int {
        val sdCard = SdCardUtils.sdCard
        return if (sdCard != null) {
            SdCardUtils.isPermissionsGranted(uid = sdCard.uid)
        } else
            SdCardUtils.PERMISSION_DENIED
    }

    fun requestCardPermissions(result: MethodChannel.Result) {
        val status = checkSdCardPermissions()
        // PERMISSION_GRANT is answered at once. Any other status keeps the result until
        // handleSdCardPermissionsResults replies, or answers PERMISSION_DENIED when no view can
        // show the request.
        if (status == SdCardUtils.PERMISSION_GRANT) {
            result.success(SdCardUtils.PERMISSION_GRANT)
        } else {
            // Stored before the view is asked, so handleSdCardPermissionsResults can find it.
            sdPermissionResult = result
            if (view != null)
                view?.requestSdCardPermissions()
            else
                sdPermissionResult?.success(SdCardUtils.PERMISSION_DENIED)
        }
    }

    fun handleSdCardPermissionsResults(resultCode: Int, data: Intent?) {
        var isSuccess = resultCode == Activity.RESULT_OK
        val treeUri = data?.data
        if (isSuccess && data != null && treeUri != null) {
            // The grant is recorded first and the state is then read back, so the reply reflects
            // what SdCardUtils now reports rather than only RESULT_OK.
            SdCardUtils.handlePermissions(
                data = data,
                uri = treeUri
            )
            sdPermissionResult?.success(checkSdCardPermissions())
        } else {
            // A cancelled picker or a missing tree URI is reported as PERMISSION_DENIED, the same
            // value used when no card is present.
            sdPermissionResult?.success(SdCardUtils.PERMISSION_DENIED)
        }
    }

    private fun onPermissionsResult(granted: Boolean) {
        // Every waiting caller gets the same value, and the list is then cleared so that no result
        // is answered twice.
        permissionResultsList.forEach { result ->
            result.success(granted)
        }
        permissionResultsList.clear()
    }

    fun fetchSdFiles(result: MethodChannel.Result) {
        fetchSDFilesJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                val files = SdCardUtils.fetchFiles()
                // Launched as a child of the fetch job, so a cancellation that lands before this
                // runs drops the success reply.
                this.launch(Dispatchers.Main) {
                    result.success(gson.toJson(files))
                }
            } catch (e: Exception) {
                // Not a child of this job, so the reply still runs when the fetch was cancelled.
                GlobalScope.launch(Dispatchers.Main) {
                    result.error(TAG, "Unable to fetch SD card files", null)
                }
            }
        }
    }

    fun cancelFetchSdFiles(result: MethodChannel.Result) {
        // Does nothing when no fetch has ever been started.
        fetchSDFilesJob?.cancel()
        // Answers at once, whether or not a fetch was running; a running fetch then answers
        // its own call with an error.
        result.success(null)
    }

    fun deleteSdFile(filePath: String, context: Activity, result: MethodChannel.Result) {
        // Delete, move and copy share one shape: a false return and a thrown exception both send
        // the same error message, and success answers null.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val success = SdCardUtils.deleteFile(context = context, uri = filePath)
                this.launch(Dispatchers.Main) {
                    if (success)
                        result.success(null)
                    else
                        result.error(TAG, "Unable to delete file", null)
                }
            } catch (e: Exception) {
                this.launch(Dispatchers.Main) {
                    result.error(TAG, "Unable to delete file", null)
                }
            }
        }
    }

    fun moveSdFile(
        sourcePath: String,
        targetPath: String,
        context: Activity,
        result: MethodChannel.Result
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // sourcePath is passed as a URI string and targetPath as a plain path.
                val success = SdCardUtils.moveFile(
                    context = context,
                    uri = sourcePath,
                    path = targetPath
                )
                this.launch(Dispatchers.Main) {
                    if (success)
                        result.success(null)
                    else
                        result.error(TAG, "Unable to move file", null)
                }
            } catch (e: Exception) {
                this.launch(Dispatchers.Main) {
                    result.error(TAG, "Unable to move file", null)
                }
            }
        }
    }

    fun copySdFile(
        sourcePath: String,
        targetPath: String,
        context: Activity,
        result: MethodChannel.Result
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Same handling as moveSdFile; only the SdCardUtils call and the error message
                // differ.
                val success = SdCardUtils.copyFile(
                    context = context,
                    uri = sourcePath,
                    path = targetPath
                )
                this.launch(Dispatchers.Main) {
                    if (success)
                        result.success(null)
                    else
                        result.error(TAG, "Unable to copy file", null)
                }
            } catch (e: Exception) {
                this.launch(Dispatchers.Main) {
                    result.error(TAG, "Unable to copy file", null)
                }
            }
        }
    }

    fun connectWiFi(request: WiFiRequest) {
        // Stored before connecting so a later handleWiFiSettingsResult can retry with the same
        // request; nothing is sent back over the channel.
        wifiRequest = request
        wifiManager.connect(request)
    }

    fun handleWiFiSettingsResult() {
        // Does nothing if connectWiFi has never been called.
        wifiRequest?.let {
            wifiManager.connect(it)
        }
    }

    fun disconnectWiFi(ssid: String, result: MethodChannel.Result) {
        wifiManager.disconnect(ssid)
        // Answers true as soon as disconnect returns, regardless of what it did.
        result.success(true)
    }

    fun changeLocationSettings(
        locationAccuracy: Int?,
        updateIntervalMilliseconds: Long?,
        distanceFilter: Float?
    ) {
        Timber.d("changeLocationSettings $locationAccuracy $updateIntervalMilliseconds $distanceFilter")
        // change native settings based on flutter settings
        locationRequest = LocationRequest.create().apply {
            updateIntervalMilliseconds?.let { interval = it }
            // The fastest interval is half the requested interval; for example, 10000 ms gives
            // 5000 ms.
            updateIntervalMilliseconds?.let { fastestInterval = it / 2 }
            // Accuracy codes missing from mapFlutterAccuracy fall back to PRIORITY_HIGH_ACCURACY.
            locationAccuracy?.let { priority = mapFlutterAccuracy[it] ?: LocationRequest.PRIORITY_HIGH_ACCURACY }
            distanceFilter?.let { setSmallestDisplacement(it) }
        }
    }

    fun requestLocationService(activity: Activity, result: MethodChannel.Result) {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        val request: LocationSettingsRequest = builder.build()

        val settingsClient: SettingsClient = LocationServices.getSettingsClient(activity)
        val task: Task<LocationSettingsResponse> =
            settingsClient.checkLocationSettings(request)

        // Registered with the activity, so the listener is removed when that activity stops.
        task.addOnFailureListener(activity) { e: Exception ->
            Timber.e("Location service is not available $e")
            // handle location off
            if ((e as ApiException).statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    locationServiceResult = result
                    // With no view, the elvis branch answers false at once through
                    // handleLocationServiceResult.
                    view?.requestLocationService(e as ResolvableApiException) ?: handleLocationServiceResult(false)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // The resolution could not be shown, so the service stays off.
                    handleLocationServiceResult(false)
                }
            } else {
                // cant handle other errors
                result.error("service_off", "Unable to turn on location service", null)
            }
        }

        task.addOnSuccessListener { _ ->
            Timber.d("Location service is available")
            // Settings already satisfy locationRequest, so the reply is true and no field is
            // stored.
            result.success(true)
        }
    }

    fun handleLocationServiceResult(isOn: Boolean) {
        // Clearing the field after answering makes any later call a no-op instead of a second
        // reply.
        locationServiceResult?.success(isOn)
        locationServiceResult = null
    }

    internal fun clearShareGalleryProps() {
        shareFileUri = null
        shareFileResult = null
    }

    fun prepareShareFileToGallery(context: Context, paths: List<String>, result: MethodChannel.Result) {
        // Only prepares state and sends no reply; shareFileToGallery answers this result later.
        shareFileUri = paths.map {  FileUtils.getUriByPath(context,it)}
        shareFileResult = result


    }

    fun shareFileToGallery(context: Context, destUri: Uri?) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                var result = false
                try {
                    // Stops at the first failed copy. For example, with three URIs where the
                    // second fails, the third is never copied and an error is sent. An empty or
                    // missing list leaves result false, which also sends the error.
                    for (uri in shareFileUri ?: emptyList()) {
                        result = FileUtils.copyFile(context,uri,destUri)
                        if (!result) {
                            break
                        }
                    }
                    Timber.d("share file result = $result")
                    val job = this.launch(Dispatchers.Main) {
                        if (result) {
                            shareFileResult?.success(true)
                        } else {
                            shareFileResult?.error(TAG, "Unable to share file", null)
                        }
                    }
                    // Waits for the reply so it is sent before the finally block clears
                    // shareFileResult.
                    job.join()
                } catch (e: Exception) {
                    this.launch(Dispatchers.Main) {
                        shareFileResult?.error(TAG, "Unable to share file", null)
                    }.join()
                }
            } finally {
                // Runs on success and failure alike, so the next share starts with no stale URIs
                // or result.
                clearShareGalleryProps()
            }
        }
    }

    /**
     * Runs synchronously on the calling thread; an exception's message is used as the error code.
     */
    fun shareFilesByUri(context: Context, uris: List<String>, mimeTypes: List<String>, text: String?, subject: String?, result: MethodChannel.Result) {
        try {
            ShareUtils.shareFilesByUri(
                context = context,
                uris = uris,
                mimeTypes = mimeTypes,
                text = text,
                subject = subject
            )
            result.success(null)
        } catch (e: Exception) {
            result.error(e.message, null, null)
        }

    }

}
