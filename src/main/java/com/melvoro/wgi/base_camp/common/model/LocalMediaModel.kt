/*
 * Runs image and video thumbnail loads on a shared pool of four threads and delivers each result
 * on the main thread. A map keyed by path holds the pending Future for each path, and every access
 * to it locks on the map itself. A new request for a path first cancels the earlier one, and a
 * finished load removes only its own entry. Failures reach the callback as an empty array.
 */
package com.melvoro.wgi.base_camp.common.model

import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import timber.log.Timber

/**
 * Loads thumbnails of media files
 * on the device.
 */
class LocalMediaModel {

    private val localVideoModel = LocalVideoModel()

    private val localImageModel = LocalImageModel()

    private val thumbnailLoadingsMap = mutableMapOf<String, Future<*>>()

    fun getThumbnail(
        path: String,
        type: MediaType,
        storageType: StorageType,
        onThumbnail: (ByteArray) -> Unit
    ) {
        Timber.d("getThumbnail for path $path")
        cancelGetThumbnail(path)
        lateinit var thumbnailGettingFuture: Future<*>
        // The lock is held across both submit and the map insert, so the task's own remove cannot
        // run until its Future is stored and thumbnailGettingFuture is assigned.
        synchronized(thumbnailLoadingsMap) {
            thumbnailGettingFuture =
                threadPoolExecutor.submit {
                    val thumbnail: ByteArray =
                        try {
                            when(type) {
                                MediaType.VIDEO -> {
                                     localVideoModel.fetchThumbnail(path, storageType)
                                }
                                MediaType.IMAGE -> {
                                    localImageModel.fetchThumbnail(path, storageType)
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e("getThumbnail path $path error $e")
                            ByteArray(0)
                        }
                    // Only this load's own entry is removed, before posting, so a later cancel for
                    // this path finds nothing to interrupt while a newer request stays cancellable.
                    synchronized(thumbnailLoadingsMap) { thumbnailLoadingsMap.remove(path, thumbnailGettingFuture) }
                    Handler(Looper.getMainLooper()).post {
                        onThumbnail(thumbnail)
                    }
                }
            thumbnailLoadingsMap[path] = thumbnailGettingFuture
        }
    }

    fun cancelGetThumbnail(path: String) {
        // cancel(true) interrupts a running load, and a path with no pending load is ignored.
        synchronized(thumbnailLoadingsMap) { thumbnailLoadingsMap[path] }?.cancel(true)
    }

    companion object {
        /**
         * The public DCIM directory plus the app folder name, resolved once when the companion
         * object is first used.
         */
        val APP_DIR_FULL_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM
        ).path + File.separator + APP_DIR

        const val APP_DIR = "WGIMedia"

        const val TEMP_FILES_DIR = "tmpSD"

        private val threadPoolExecutor: ExecutorService =
            Executors.newFixedThreadPool(4)
    }
}
