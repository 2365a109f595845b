/*
 * Holds a card's mount flag, id, root path, image and video counts and max/used values, defaulting
 * to unmounted, empty and zero.
 */
package com.melvoro.wgi.base_camp.common.data

class CardData(
    val mounted: Boolean = false,
    val uid: String = "",
    val rootPath: String = "",
    val images: Int = 0,
    val videos: Int = 0,
    val max: Double = 0.0,
    val used: Double = 0.0
)
