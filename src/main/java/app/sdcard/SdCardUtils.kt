/*
 * Finds the first removable storage volume, matches its uuid against the app's persisted URI
 * permissions, and walks the granted document tree to collect metadata for readable, supported
 * files. fetchFiles finds nothing until grantAndPersistUri has stored a grant whose URI contains
 * that uuid, because findPersistedDocument looks for such a grant. Other helpers copy a content
 * URI into a local file under a name that doesn't collide, read a whole URI into memory, report
 * mount state and build the storage path. All of them reach the system through the shared
 * BaseApp.context.
 */
package app.sdcard

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import com.melvoro.wgi.base_camp.common.BaseApp
import document.DocumentFilter
import document.DocumentInfo
import ig.e2_2
import logging.Logger
import model.FileMeta
import model.SdCardInfo
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext

class SdCardUtils {

    companion object {
        private val TAG = SdCardUtils::class.java.simpleName

        /**
         * The URI string serves as the file's identity, and uri.path, or an empty string when it
         * is null, serves as its path.
         */
        private fun toFileInfo(doc: DocumentInfo): FileMeta {
            return FileMeta(
                    doc.uri.toString(),
                    doc.uri.path ?: "",
                    doc.isDirectory,
                    doc.lastModified,
                doc.size
            )
        }

        /**
         * The counter goes before the last extension only: ["archive","tar","gz"] with i=2 gives
         * "archive.tar_2.gz", and a name with no dot, ["clip"], gives "clip_2".
         */
        private fun buildFileName(splitDot: List<String>, i : Int): File {
            if (splitDot.size < 2) return File(splitDot[0] + "_$i")
            return File(String.format("%s%s.%s", splitDot.dropLast(1).joinToString("."), "_$i", splitDot.last()))
        }

        /**
         * Returns the given path unchanged when nothing exists there; otherwise it tries numbered
         * names in the same folder, e.g. "photo.jpg" becomes "photo_1.jpg", then "photo_2.jpg",
         * until one is free; "clip" becomes "clip_1".
         */
        private fun uniqueFile(absolutePath: String): File {
            var destination = File(absolutePath)
            // find unique name file so we always make copy without overwriting existing file
            var i = 1
            if (destination.exists()) {
                val parentDir = destination.parentFile
                var splitFileName: List<String> =
                    absolutePath.split(File.separator)
                // Only the last path segment is split on dots, so dots in folder names never reach
                // buildFileName.
                val fileName = splitFileName[splitFileName.size - 1]
                splitFileName = fileName.split(".")
                // Each pass rebuilds the name for the current i, so the name made at the end of
                // one pass is checked again at the top of the next before i moves on.
                while (true) {
                    destination = File(parentDir, buildFileName(splitFileName, i).path)
                    if (!destination.exists())
                        break
                    destination = File(parentDir, buildFileName(splitFileName,++i).path)
                }
            }
            return destination
        }

        /**
         * Walks the tree depth first and runs one content query per child to read that child's own
         * row. A null or empty cursor skips the child. Directories are never added themselves;
         * only their eligible files are, and each file appears before the contents of any later
         * sibling folder.
         */
        private suspend fun getFilesLoop(dir: j0.a_2) : MutableList<FileMeta> {
            val filesToReturn = mutableListOf<FileMeta>()
            dir.h().forEach { doc ->
                val childCursor = BaseApp.context.contentResolver.query(doc.f(), null, null, null, null, null)
                childCursor?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val childDoc = readDocumentInfo(doc.f(), cursor)
                        if (isEligibleFile(childDoc)) {
                            filesToReturn.add(toFileInfo(childDoc))
                        }
                        e2_2.h(coroutineContext)
                        // check is directory
                        if (childDoc.isDirectory && isAccessibleDir(childDoc)) {
                            val subFiles = getFilesLoop(doc)
                            filesToReturn.addAll(subFiles)
                        }
                    }
                }
            }
            return filesToReturn
        }

        /**
         * The match is a substring test on the full URI string, and the first matching grant wins.
         */
        private fun findPersistedDocument(uuid: String): j0.a_2? {
            val permsList = BaseApp.context.contentResolver.persistedUriPermissions
            val doc = permsList.firstOrNull { uriPermission ->
                uriPermission.uri.toString().contains(uuid)
            }?.uri?.let {
                j0.a_2.e(BaseApp.context, it)
            }
            return doc
        }

        private fun findSdCardPath(): String? {
            val sd = findRemovableVolume() ?: return null
            val uuid = sd.uuid ?: return null
            return buildStoragePath(uuid)
        }

        /**
         * For example, uuid "ABCD-1234" gives "/storage/ABCD-1234".
         */
        private fun buildStoragePath(uuid: String): String {
            return "/storage" + File.separator + uuid
        }

        /**
         * Takes the first removable volume in the order StorageManager lists them. first() throws
         * NoSuchElementException when none matches, and that is turned into null.
         */
        private fun findRemovableVolume(): StorageVolume? {
            val storageManager = BaseApp.context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val sd = try {
                storageManager.storageVolumes.first { volume ->
                    volume.isRemovable
                }
            } catch (e: NoSuchElementException) {
                Logger.info("There is no SD card")
                null
            }
            return sd
        }

        /**
         * A child counts only if it is readable, is not a directory, and its URI path passes the
         * file filter.
         */
        private fun isEligibleFile(childDoc: DocumentInfo) : Boolean {
            return (childDoc.isReadable && !childDoc.isDirectory && DocumentFilter.isSupportedFile(childDoc.uri.path ?: ""))
        }

        private fun isAccessibleDir(childDoc: DocumentInfo): Boolean {
            return (childDoc.isAccessible && DocumentFilter.isSupportedDirectory(childDoc.uri.path ?: ""))
        }

        /**
         * Reads the row the cursor currently points at, so the caller must have moved it to a row
         * first.
         */
        private fun readDocumentInfo(suri: Uri, cursor: Cursor): DocumentInfo {
            val mimeType = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE))
            val lastModified = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED))
            val size = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE))
            val flags = cursor.getInt(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS))
            return DocumentInfo(suri, mimeType, lastModified, size, flags)
        }

        /**
         * Returns true only after the whole stream has been written. It returns false when the
         * resolver gives no stream or when any exception is thrown, and the error is logged.
         */
        suspend fun copyFile(context: Context, source: String, destination: String): Boolean {
            try {
                val input = context.contentResolver.openInputStream(Uri.parse(source))
                input?.use { i ->
                    // buffer never empty, otherwise read() keeps returning 0
                    val bytes = ByteArray(minOf(i.available(), 1048576).coerceAtLeast(DEFAULT_BUFFER_SIZE))
                    val destinationFile = uniqueFile(destination)

                    // Missing parent folders are created before the output stream opens.
                    destinationFile.parentFile?.mkdirs()
                    FileOutputStream(destinationFile).use { output ->
                        var read: Int
                        while (i.read(bytes).also { bytesRead -> read = bytesRead } != -1) {
                            output.write(bytes, 0, read)
                        }
                    }
                    return true
                }
            } catch (e: Exception) {
                Logger.error("copyFile path $source error $e")
            }
            return false
        }

        /**
         * Returns false when the lookup gives null or when c() is false; otherwise it returns b().
         */
        suspend fun isDocumentReadable(context: Context, source: String) : Boolean {
            val doc = j0.a_2.d(context, Uri.parse(source))
            if (doc?.c() == false) {
                return false
            }
            return doc?.b() ?: false
        }

        /**
         * Each early return hands back an empty list: no removable volume, a volume with no uuid,
         * or no persisted grant for it.
         */
        suspend fun fetchFiles(): List<FileMeta> {
            val foundFiles: MutableList<FileMeta> = mutableListOf()

            // find SD card
            val sd = findRemovableVolume() ?: return foundFiles
            val uuid = sd.uuid ?: return foundFiles

            // check we still have permissions for SD card
            val doc = findPersistedDocument(uuid) ?: return foundFiles

            // found out all files
            val files = getFilesLoop(doc)
            foundFiles.addAll(files)

            return foundFiles
        }

        /**
         * Reads the whole stream into one array, so memory use grows with the file size. It
         * returns null when there is no stream or the read fails.
         */
        suspend fun getImageBytes(context: Context, source: String): ByteArray? {
            val uri = Uri.parse(source)
            try {
                val input = context.contentResolver.openInputStream(uri)
                input?.use { i ->
                    val bytes = i.readBytes()
                    return bytes
                }
            } catch (e: Exception) {
                Logger.error("getImageBytes path $uri error $e")
            }
            return null
        }

        /**
         * Only isMounted and the uuid-based path come from the volume. Every space figure is fixed
         * at zero.
         */
        fun getSdCardInfo(): SdCardInfo? {
            // find SD card
            val sd = findRemovableVolume() ?: return null
            val uuid = sd.uuid ?: return null
            val totalSpace = 0.0
            val availSpace = 0.0
            val isMounted = sd.state == Environment.MEDIA_MOUNTED
            val freeSpace = 0
            val usedSpace = 0
            return SdCardInfo(isMounted, uuid, buildStoragePath(uuid), usedSpace, freeSpace, availSpace, totalSpace)
        }

        fun getSdCardPath(): String? {
            return findSdCardPath()
        }

        /**
         * Grants read and write to this package. It then persists only the read/write bits that
         * are present in the result intent's flags; for example, flags carrying only the read bit
         * persist read access alone.
         */
        fun grantAndPersistUri(data: Intent, uri: Uri) {
            // Grant read/write permission on this URI to our own package.
            BaseApp.context.grantUriPermission(
                BaseApp.context.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )// Persist access permissions, so you don't have to prompt the user again.
            BaseApp
                .context.contentResolver.takePersistableUriPermission(
                    uri,
                    data.flags and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                )
        }

        // Returns 0 when a persisted URI permission covers the given uid, otherwise 2.
        fun checkUriPermission(uid: String): Int {
            val permsList = BaseApp.context.contentResolver.persistedUriPermissions
            permsList.forEach { uriPermission ->
                val uri: String = uriPermission.uri.toString()
                // Like findPersistedDocument, this is a substring test on the whole URI string.
                if (uri.contains(uid)) {
                    return 0
                }
            }
            return 2
        }

        /**
         * When the copy fails, the source check is skipped and the result is false. Otherwise the
         * result is whatever isDocumentReadable reports for the source.
         */
        suspend fun moveFile(context: Context, source: String, destination: String): Boolean {
            if (copyFile (context, source, destination)) {
                return isDocumentReadable(context, source)
            }
            return false
        }
    }
}
