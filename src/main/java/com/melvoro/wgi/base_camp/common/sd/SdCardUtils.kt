/*
 * Finds the first removable storage volume and reaches its contents through a persisted Storage
 * Access Framework tree permission whose URI contains the volume UUID. The permission is taken
 * once in handlePermissions. After that, isPermissionsGranted and fetchFiles look it up by
 * substring match on that UUID, and getFilesLoop walks the tree depth-first, querying each child's
 * own row to build MediaItemData. Copy, move and delete take content URI strings; copyFile writes
 * to a plain java.io.File path and picks a free "_N" name instead of overwriting. Volume and
 * permission state is read from BaseApp.context on every access.
 */
package com.melvoro.wgi.base_camp.common.sd

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.melvoro.wgi.base_camp.common.BaseApp
import com.melvoro.wgi.base_camp.common.data.CardData
import com.melvoro.wgi.base_camp.common.data.MediaItemData
import com.melvoro.wgi.base_camp.common.files.FileDocumentMeta
import com.melvoro.wgi.base_camp.common.files.FileUtils
import java.io.File
import java.io.InputStream
import kotlin.math.min
import kotlinx.coroutines.yield
import timber.log.Timber

class SdCardUtils {

    companion object {
        private val TAG = SdCardUtils::class.java.simpleName
        const val PERMISSION_GRANT = 0
        const val PERMISSION_GRANT_NOT_ROOT = 1
        const val PERMISSION_DENIED = 2

        private const val STORAGE_DIR_PATH = "/storage"

        /**
         * Null when there is no removable volume or it reports no UUID; mounted is true only for
         * the MEDIA_MOUNTED state, and the last four CardData arguments are always passed as
         * zeros.
         */
        val sdCard: CardData?
            get() {
                val sdCard = sdCardStorage ?: return null
                val uid = sdCard.uuid ?: return null
                val mounted = android.os.Environment.MEDIA_MOUNTED == sdCard.state
                val sdCardRootPath = getSdCardRootPath(uid)
                return CardData(mounted, uid, sdCardRootPath,  0, 0, 0.0, 0.0)
            }

        val sdCardMediaPath: String?
            get() = sdCardRootPath

        private val sdCardRootPath: String?
            get() {
                val sdCard = sdCardStorage ?: return null
                val uid = sdCard.uuid ?: return null
                return getSdCardRootPath(uid)
            }

        /**
         * The volume UUID is joined under /storage, so "ABCD-1234" yields "/storage/ABCD-1234".
         */
        private fun getSdCardRootPath(uuid: String): String {
            return STORAGE_DIR_PATH + File.separator + uuid
        }

        private val sdCardStorage: StorageVolume?
            get() {
                // Takes the first removable volume in the order StorageManager lists them; first
                // throws NoSuchElementException when none exists, which is turned into null.
                val storageManager = BaseApp.context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

                return try {
                    storageManager.storageVolumes.first { it.isRemovable }
                } catch (e: NoSuchElementException) {
                    Timber.d("There is no SD card")
                    null
                }
            }

        /**
         * Any persisted grant whose URI string contains uid counts, root or not, so only
         * PERMISSION_GRANT or PERMISSION_DENIED comes back from here.
         */
        fun isPermissionsGranted(uid: String): Int {
            for (persistedUri in BaseApp.context.contentResolver.persistedUriPermissions) {
                if (persistedUri.uri.toString().contains(uid)) {
                    return PERMISSION_GRANT
                }
            }
            return PERMISSION_DENIED
        }

        /**
         * The persistable grant taken here is what getSdCardRootDocumentFile later finds in
         * persistedUriPermissions; takeFlags keeps only the read and write bits the result intent
         * actually carries.
         */
        fun handlePermissions(data: Intent, uri: Uri) {
            BaseApp.context.grantUriPermission(BaseApp.context.packageName, uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )

            val takeFlags = (data.flags
                    and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))

            BaseApp.context.contentResolver.takePersistableUriPermission(uri, takeFlags)
        }

        /**
         * An empty list, not null, comes back when there is no card, no UUID or no matching
         * persisted tree permission.
         */
        suspend fun fetchFiles(): List<MediaItemData> {
            val list = ArrayList<MediaItemData>()
            val sdCard = sdCardStorage ?: return list
            val uuid = sdCard.uuid ?: return list
            val rootDocumentFile = getSdCardRootDocumentFile(uuid) ?: return list
            list.addAll(getFilesLoop(rootDocumentFile))
            return list
        }

        /**
         * Entries follow listFiles order, with a subfolder's contents inserted right where the
         * folder was met; children whose query returns null or an empty cursor are skipped.
         */
        private suspend fun getFilesLoop(root: DocumentFile): List<MediaItemData> {
            val list = ArrayList<MediaItemData>()
            for (file in root.listFiles()) {
                val cursor =
                    BaseApp.context.contentResolver.query(file.uri, null, null, null, null) ?: continue
                cursor.use {
                    if (cursor.moveToFirst()) {
                        val fileMeta = parseFileMeta(file.uri, cursor)
                        if (isFileValid(fileMeta)) {
                            list.add(convertToFileModel(fileMeta))
                        }
                        // Suspends between entries so a long scan can be cancelled or share its
                        // dispatcher.
                        yield()

                        // Directories never reach the list themselves, because isFileValid rejects
                        // them; only readable folders accepted by FileUtils.isValidFolder are
                        // descended into.
                        if (fileMeta.isDirectory && isFolderValid(fileMeta)) {
                            list.addAll(getFilesLoop(file))
                        }
                    }
                }
            }
            return list
        }

        private fun isFolderValid(fileMeta: FileDocumentMeta): Boolean {
            if (!fileMeta.canRead()) return false
            val filePath = fileMeta.uri.path ?: ""
            if (FileUtils.isValidFolder(filePath)) return true
            return false
        }
        private fun isFileValid(fileMeta: FileDocumentMeta): Boolean {
            // Only writable non-directory documents qualify; a URI without a path is checked as an
            // empty string.
            if (!fileMeta.canWrite() || fileMeta.isDirectory) return false
            val filePath = fileMeta.uri.path ?: ""
            if (FileUtils.isValidFile(filePath)) return true
            return false
        }

        /**
         * Reads four columns by name from the cursor's current row, so the caller must already
         * have moved to a row.
         */
        private fun parseFileMeta(uri: Uri, cursor: Cursor): FileDocumentMeta {
            val mimeType =
                cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE))
            val lastModified =
                cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED))
            val size = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE))
            val flags = cursor.getInt(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS))
            return FileDocumentMeta(uri, mimeType, lastModified, size, flags)
        }

        private fun convertToFileModel(fileMeta: FileDocumentMeta): MediaItemData {
            val uri = fileMeta.uri.toString()
            val path = fileMeta.uri.path ?: ""
            val isDirectory = fileMeta.isDirectory
            val lastModified = fileMeta.lastModified
            val sizeB = fileMeta.size
            return MediaItemData(
                uri,
                path,
                isDirectory,
                lastModified,
                sizeB
            )
        }

        /**
         * The whole stream is read into memory; null comes back both when the resolver yields no
         * stream and when any exception is logged.
         */
        suspend fun getImageBytes(context: Context, uriString: String): ByteArray? {
            val uri = Uri.parse(uriString);

            try {
                val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
                return inputStream?.use { it.readBytes() }
            } catch (e: Exception) {
                Timber.e("getImageBytes path $uri error $e")
            }
            return null;

        }

        /**
         * False when the URI cannot be wrapped or the document no longer exists; otherwise
         * delete's own result is returned.
         */
        suspend fun deleteFile(context: Context, uri: String): Boolean {
            val fileSource = DocumentFile.fromSingleUri(context, Uri.parse(uri))
                ?: return false
            if (!fileSource.exists())
                return false
            return fileSource.delete()
        }

        /**
         * The source is deleted only after a successful copy; if that delete fails, the copy stays
         * and false is returned.
         */
        suspend fun moveFile(context: Context, uri: String, path: String): Boolean {
            if(!copyFile(context, uri, path)){
                return false
            }
            return deleteFile(context, uri)
        }

        suspend fun copyFile(context: Context, uri: String, path: String): Boolean {
            try {
                return context.contentResolver.openInputStream(Uri.parse(uri))?.use { inputStream ->
                    val bufferSize = min(inputStream.available(), 1024 * 1024).coerceAtLeast(DEFAULT_BUFFER_SIZE) //1MB
                    val buffer = ByteArray(bufferSize)
                    var len: Int;
                    // getDestinationFile returns a name that does not exist yet, so an existing
                    // file at path is left alone and the copy lands beside it.
                    val destinationPath = getDestinationFile(path)
                    // Missing parent directories are created first; the result of mkdirs is not
                    // checked.
                    destinationPath.parent?.let { File(it).mkdirs() };
                    destinationPath.outputStream().use { outputStream -> //If the file exists, it will be overwritten.
                        do {
                            len = inputStream.read(buffer)
                            if (len == -1)
                                break;
                            outputStream.write(buffer, 0, len)
                        } while (true)
                    }
                    true
                } ?: false
            } catch (e: Exception) {
                Timber.e("copyFile path $uri error $e")
                return false
            }
        }

        // Appends "_N" to the file name until a free name is found
        private fun getDestinationFile(pathDestination: String): File {
            var file = File(pathDestination)
            if (!file.exists()) {
                return file;
            } else {
                var i = 1
                // With no separator in the path, parentFile is null and the numbered name resolves
                // like a bare relative file name.
                val parentDir = file.parentFile
                // The number goes before the last dot. "photo.jpg" becomes "photo_1.jpg", then
                // "photo_2.jpg", and so on until a free name is found; "clip" becomes "clip_1".
                val fileRenameParts = pathDestination.split(File.separator).last().split(".")
                while (true) {
                    file = File(parentDir, generateNewFileName(fileRenameParts, i).path)
                    if (!file.exists()) {
                        break;
                    }
                    i++;
                }
                return file;
            }
        }

        private fun generateNewFileName(fileNameParts: List<String>, i: Int): File {
            // Without a dot the counter is appended ("clip" to "clip_1"); otherwise only the last
            // extension is split off, so "archive.tar.gz" becomes "archive.tar_1.gz" and
            // ".nomedia" becomes "_1.nomedia".
            if (fileNameParts.size < 2) return File(fileNameParts[0] + "_$i")
            val newFileName = String.format("%s%s%s%s", fileNameParts.dropLast(1).joinToString("."), "_$i", ".", fileNameParts.last())
            return File(newFileName)
        }

        private fun getSdCardRootDocumentFile(uid: String): DocumentFile? {
            // The first persisted permission whose URI contains uid is wrapped as a tree, matching
            // the same substring rule as isPermissionsGranted.
            val persistedUri =
                BaseApp.context.contentResolver.persistedUriPermissions.firstOrNull { sdCardUri ->
                    sdCardUri.uri.toString().contains(uid)
                }
            return persistedUri?.uri?.let {
                DocumentFile.fromTreeUri(
                    BaseApp.context,
                    it
                )
            }
        }

        private fun findFileInDocumentFile(rootDocument: DocumentFile, path: String): DocumentFile? {
            var documentFile = rootDocument
            val sdCardRootPath = sdCard?.rootPath ?: return null
            // If path does not contain the card root, substringAfter returns the whole path;
            // "/storage/ABCD-1234/DCIM/a.jpg" becomes "/DCIM/a.jpg" and splits to "", "DCIM" and
            // "a.jpg".
            val pathAfterRoot = path.substringAfter(sdCardRootPath)
            val pathOfFile = pathAfterRoot.split(File.separator)

            for (fileName in pathOfFile) {
                val child = documentFile.findFile(fileName)

                // A segment that is not found leaves documentFile unchanged, so the result can be
                // the deepest matching ancestor or the root itself rather than null.
                child?.let {
                    documentFile = it
                }

            }
            return documentFile
        }
    }

}
