/*
 * Local video entry that mirrors ImageData but is tagged as video.
 */
package com.melvoro.wgi.base_camp.common.data

class VideoData(itemPath: String, date: Long, length: Int)
    : MediaData(itemPath, length, date, "video", "local")
