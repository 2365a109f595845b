/*
 * Static helpers that filter media paths by extension and a thumbnail marker, build FileProvider
 * URIs and copy a content URI into a document-tree folder. isValidFile combines the extension
 * check from getExtension with the thumbnail check, while isValidFolder uses only the thumbnail
 * check. copyFile opens the source stream, creates a file with the same name in the destination
 * tree and streams the bytes across. It returns false if any piece is missing or an exception is
 * thrown.
 */
package com.melvoro.wgi.base_camp.common.files

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.Locale
import timber.log.Timber

class FileUtils {

    companion object {

        private const val THUMBNAIL = "thumbnail"

        private val VALID_IMAGE_EXTENSIONS = listOf(".jpg", ".jpeg")
        private val VALID_VIDEO_EXTENSIONS = listOf(".mp4", ".avi")

        /**
         * "DCIM/a.JPG" passes, but "thumbnails/a.jpg" fails because the lowercased path contains
         * "thumbnail".
         */
        fun isValidFile(path: String): Boolean {
            return isValidExtension(path) &&
                    !path.toLowerCase(Locale.getDefault()).contains(THUMBNAIL)
        }

        fun isValidFolder(path: String): Boolean {
            return !path.toLowerCase(Locale.getDefault()).contains(THUMBNAIL)
        }

        private fun isValidExtension(path: String): Boolean {
            val ext: String? = getExtension(path)

            return VALID_IMAGE_EXTENSIONS.contains(ext) || VALID_VIDEO_EXTENSIONS.contains(ext)
        }

        private fun getExtension(filePath: String): String? {

            val index: Int = filePath.lastIndexOf(".")

            // A name that starts with a dot, such as ".jpg", gives index 0 and so null;
            // "a.tar.JPG" gives ".jpg".
            return if (index > 0) {
                filePath.substring(index).toLowerCase(Locale.US)
            } else null
        }

        fun getUriByPath(context: Context, path: String): Uri {
            // The authority is the package name plus ".provider", so a FileProvider with that
            // authority must be declared or getUriForFile throws.
            return FileProvider.getUriForFile(context,
                context.applicationContext.packageName + ".provider", File(path))
        }

        suspend fun copyFile(context: Context, srcUri: Uri?, destUri: Uri?): Boolean {
            if (srcUri == null || destUri == null) return false

            return try {
                context.contentResolver.openInputStream(srcUri).use { returnFile ->
                    if (returnFile == null) return@use false

                    // A zero-length buffer would make read() return 0 forever
                    val bufferSize = returnFile.available().coerceAtMost(1024 * 1024)
                        .coerceAtLeast(DEFAULT_BUFFER_SIZE)
                    // An available() of 0 gives 8192 bytes, and one of 5 MB is capped at 1 MB.
                    val buffer = ByteArray(bufferSize)

                    val folder = DocumentFile.fromTreeUri(context, destUri) ?: return@use false
                    if (!folder.exists() && !folder.isDirectory) return@use false

                    val split = srcUri.toString().split("/")
                    if (split.size <= 1) return@use false

                    // If the resolver reports no MIME type for the source, "image/jpg" is used.
                    val outputFile = folder.createFile(
                        context.contentResolver.getType(srcUri) ?: "image/jpg", split[split.size - 1]
                    ) ?: return@use false

                    context.contentResolver.openOutputStream(outputFile.uri).use {
                        if (it == null) return@use false
                        var read: Int
                        // The loop copies until read returns -1, and each write uses only the
                        // bytes just read.
                        while (returnFile.read(buffer).also { length -> read = length } != -1) {
                            it.write(buffer, 0, read)
                        }
                        return@use true
                    }
                }
            } catch (e: Exception) {
                Timber.e("copyFile path $srcUri error $e")
                false
            }
        }
    }
}
