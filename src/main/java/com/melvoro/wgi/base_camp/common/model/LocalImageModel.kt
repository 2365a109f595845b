/*
 * Builds a 512×384 JPEG thumbnail as bytes from an image file or a content URI. CARD paths are
 * decoded through the app's content resolver and turned upright from their EXIF orientation before
 * cropping, while LOCAL paths are decoded directly without rotation. Any exception yields an empty
 * array.
 */
package com.melvoro.wgi.base_camp.common.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.net.Uri
import com.melvoro.wgi.base_camp.common.BaseApp
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor

class LocalImageModel {

    fun fetchThumbnail(
        path: String,
        storageType: StorageType
    ): ByteArray {
        val stream = ByteArrayOutputStream()
        var bitmap: Bitmap? = null

        return try {
            bitmap =
                when (storageType) {
                    StorageType.CARD -> {
                        val imageUri = Uri.parse(path)
                        // extractThumbnail scales and then center-crops, so a 3000×3000 source
                        // becomes 512×512 and loses its top and bottom strips to reach 384 rows.
                        ThumbnailUtils.extractThumbnail(
                            getBitmapFromUri(imageUri), 512, 384
                        )
                    }
                    StorageType.LOCAL -> {
                        ThumbnailUtils.extractThumbnail(
                            BitmapFactory.decodeFile(path), 512, 384
                        )
                    }
                }

            // A failed decode leaves bitmap null, so nothing is written and the returned array is
            // empty.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.toByteArray()
        } catch (ex: Exception) {
            ex.printStackTrace()
            ByteArray(0)
        } finally {
            // Runs on success and on failure alike; the thumbnail is recycled only after
            // toByteArray has already copied the bytes.
            stream.flush()
            stream.close()
            bitmap?.recycle()
        }
    }

    private fun getBitmapFromUri(uri: Uri): Bitmap {
        // Throws if the resolver returns no descriptor, and fetchThumbnail's catch turns that into
        // an empty array.
        val parcelFileDescriptor = BaseApp.context.contentResolver.openFileDescriptor(uri, "r")!!
        try {
            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            return rotateImageIfRequired(image, fileDescriptor)
        } finally {
            parcelFileDescriptor.close()
        }
    }

    private fun rotateImageIfRequired(
        img: Bitmap,
        fileDescriptor: FileDescriptor
    ): Bitmap {
        val ei = ExifInterface(fileDescriptor)
        val orientation =
            ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        // Only the three plain rotations change the bitmap; mirrored or unknown orientations
        // return it as decoded.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
            else -> img
        }
    }

    private fun rotateImage(
        img: Bitmap,
        degree: Int
    ): Bitmap {
        val width = img.width
        val height = img.height
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotatedImg = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true)
        // The source bitmap is recycled here, so callers must use only the returned bitmap.
        img.recycle()
        return rotatedImg
    }
}
