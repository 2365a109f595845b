/*
 * Chooses how loaders read a path: CARD as a content URI, LOCAL as a file.
 */
package com.melvoro.wgi.base_camp.common.model

enum class StorageType {

    LOCAL, CARD
}
