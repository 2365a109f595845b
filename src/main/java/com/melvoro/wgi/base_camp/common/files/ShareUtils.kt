package com.melvoro.wgi.base_camp.common.files

import android.content.Context
import android.content.Intent
import android.net.Uri

class ShareUtils {

    companion object {

        /**
         * Opens the system chooser for the files at the given paths: ACTION_SEND for one file,
         * ACTION_SEND_MULTIPLE for several. The type is the files' shared mime type, or any type
         * when they differ.
         */
        fun shareFilesByUri(context: Context, uris: List<String>, mimeTypes: List<String>, text: String?, subject: String?) {
            val streams = ArrayList<Uri>(uris.map { FileUtils.getUriByPath(context, it) })
            val intent = if (streams.size == 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, streams[0])
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
            }
            intent.type = mimeTypes.distinct().singleOrNull() ?: "*/*"
            text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
            subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, null))
        }
    }
}
