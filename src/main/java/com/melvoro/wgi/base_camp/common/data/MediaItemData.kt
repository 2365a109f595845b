/*
 * Value type for one listed entry: uri, path, directory flag, date and file size.
 */
package com.melvoro.wgi.base_camp.common.data

data class MediaItemData(
    val uri: String,
    val path: String,
    val isDirectory: Boolean,
    val date: Long,
    val fileSize: Long
)
