package com.melvoro.wgi.base_camp.common.files

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.DocumentsContract
import com.melvoro.wgi.base_camp.common.BaseApp

/**
 * Metadata for one document URI, used to decide whether it can be listed, read or written.
 */
data class FileDocumentMeta(
    val uri: Uri,
    val mimeType: String, // Use the value Document.MIME_TYPE_DIR for a directory
    val lastModified: Long,
    val size: Long,
    val flags: Int
) {

    val isDirectory: Boolean get() {
        return DocumentsContract.Document.MIME_TYPE_DIR == this.mimeType
    }

    /**
     * Needs a granted read URI permission and a non-empty mime type.
     */
    fun canRead(): Boolean {
        // Ensure we can actually read the file behind this URI.
        return if (BaseApp.context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED)
        false else
            mimeType.length > 0
    }

    /**
     * Needs a write URI permission and a non-empty mime type. The provider must also report that
     * it supports either writing or deleting.
     */
    fun canWrite(): Boolean {
        // Ensure we can actually write the file behind this URI.
        if (BaseApp.context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            != PackageManager.PERMISSION_GRANTED)
            return false
        else
            mimeType.let {
                if (it.length > 0) {
                    return (0 != (flags and DocumentsContract.Document.FLAG_SUPPORTS_WRITE)) ||
                            (0 != (flags and DocumentsContract.Document.FLAG_SUPPORTS_DELETE))
                }
            }
        return false
    }


}
