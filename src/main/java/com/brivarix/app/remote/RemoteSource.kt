package com.brivarix.app.remote

import java.io.IOException
import java.io.InputStream

/** Opens an item's bytes for upload. */
fun interface RemoteSource {
    /**
     * Lets Java callers see that opening an item may throw IOException.
     */
    @Throws(IOException::class)
    fun open(item: RemoteUploadItem): InputStream
}
