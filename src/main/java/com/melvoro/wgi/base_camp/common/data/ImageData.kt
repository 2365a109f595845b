/*
 * Local image entry that passes date and length to MediaData in the base class's order.
 */
package com.melvoro.wgi.base_camp.common.data

class ImageData(itemPath: String, date: Long, length: Int)
    : MediaData(itemPath, length, date, "image", "local")
