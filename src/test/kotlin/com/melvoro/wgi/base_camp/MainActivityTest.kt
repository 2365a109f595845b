package com.melvoro.wgi.base_camp

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun fetchRootPathAnswersTheAppFolderInDcim() {
        val reply = FlutterSide.start().call("Method.FETCH_ROOTPATH")
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        assertEquals("$dcim/WGIMedia", reply.value)
    }
}
