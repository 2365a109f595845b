package com.melvoro.wgi.base_camp

import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's Os has no dup and only pretends to seek, so ExifInterface can't read a
 * descriptor; this one duplicates a descriptor by reopening it and seeks for real.
 * Registered in robolectric.properties.
 */
@Implements(Os::class)
class ShadowDescriptorOs {

    companion object {
        private val fdField = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

        @JvmStatic
        @Implementation
        fun dup(fd: FileDescriptor): FileDescriptor = RandomAccessFile("/proc/self/fd/${fdField.getInt(fd)}", "r").fd

        @JvmStatic
        @Implementation
        fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long {
            val channel = FileInputStream(fd).channel
            return when (whence) {
                OsConstants.SEEK_CUR -> channel.position() + offset
                OsConstants.SEEK_END -> channel.size() + offset
                else -> offset
            }.also { channel.position(it) }
        }

        @JvmStatic
        @Implementation
        fun sysconf(name: Int): Long = -1
    }
}
