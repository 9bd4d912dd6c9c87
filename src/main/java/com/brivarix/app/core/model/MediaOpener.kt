package com.brivarix.app.core.model

import java.io.IOException
import java.io.InputStream

// Opens the content of a media candidate; takes the full candidate rather than
// a path string.
fun interface MediaOpener {
    /**
     * Declared so Java callers see IOException as a checked exception they must handle.
     */
    @Throws(IOException::class)
    fun open(item: MediaCandidate): InputStream
}
