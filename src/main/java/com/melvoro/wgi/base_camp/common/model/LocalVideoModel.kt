/*
 * Produces PNG thumbnail bytes from a video. CARD paths are opened as content URIs and the
 * retriever's representative frame is taken at full size, while LOCAL files get a 512×384
 * thumbnail from the platform.
 */
package com.melvoro.wgi.base_camp.common.model

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.util.Size
import com.melvoro.wgi.base_camp.common.BaseApp
import java.io.ByteArrayOutputStream
import java.io.File

class LocalVideoModel {

    fun fetchThumbnail(
        path: String,
        storageType: StorageType
    ): ByteArray {
         val bitmap =
                if (storageType == StorageType.CARD) {
                    val pfd: ParcelFileDescriptor? = BaseApp.context.contentResolver
                        .openFileDescriptor(Uri.parse(path), "r")
                    val fd = pfd!!.fileDescriptor
                    val media = MediaMetadataRetriever()
                    // Failures in this block or in createVideoThumbnail happen before the try
                    // below, so they propagate to the caller; LocalMediaModel catches them and
                    // sends an empty array.
                    try {
                        media.setDataSource(fd)
                        media.getFrameAtTime()
                    } finally {
                        media.release()
                        pfd.close()
                    }
                } else {
                    ThumbnailUtils.createVideoThumbnail(
                        File(path),
                        Size(512, 384),
                        CancellationSignal()
                    )
                }

            val stream = ByteArrayOutputStream()

        return  try {
            // A null bitmap writes nothing, giving an empty array.
            bitmap?.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.toByteArray()
        } catch (ex: Exception) {
            ex.printStackTrace()
            ByteArray(0)
        } finally {
            stream.flush()
            stream.close()
            bitmap?.recycle()
        }
    }
}
