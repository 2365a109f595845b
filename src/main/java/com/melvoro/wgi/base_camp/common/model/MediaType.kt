/*
 * Media kinds that LocalMediaModel routes to the video or image loader.
 */
package com.melvoro.wgi.base_camp.common.model

enum class MediaType {

    VIDEO, IMAGE
}
