/*
 * Base record for a media file: path, length, date, type and storage tags, and an optional
 * description.
 */
package com.melvoro.wgi.base_camp.common.data

abstract class MediaData(val itemPath: String, val length: Int,
                        val itemDate: Long, val itemType: String, val storageType: String,
                        val description: String = "")
