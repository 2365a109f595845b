package com.melvoro.wgi.base_camp

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric's ContentResolver calls a provider's 5-argument query, which DocumentsProvider
 * refuses and declares final; as Android does, it is handed to the Bundle form here.
 * Registered in robolectric.properties.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {

    @RealObject
    lateinit var real: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, null as Bundle?, null)
}
