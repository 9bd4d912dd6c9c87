package com.brivarix.app.data.media

/** MediaStore table used as a ContentResolver fallback when opening a media item. */
enum class MediaStoreFallbackTable {
    IMAGES,
    VIDEO,
    AUDIO,
    FILES,
    NONE,
}
