@file:JvmName("MediaStoreOpenerKt")

package com.brivarix.app.data.media

import com.brivarix.app.core.model.MediaType

/**
 * Determines the MediaStore table that should be queried as a ContentResolver
 * fallback for the original media item. Derived from the item's [MediaType]
 * — never from string suffixes.
 */
fun fallbackTableFor(mediaType: MediaType): MediaStoreFallbackTable = when (mediaType) {
    MediaType.PHOTO -> MediaStoreFallbackTable.IMAGES
    MediaType.VIDEO -> MediaStoreFallbackTable.VIDEO
    MediaType.AUDIO -> MediaStoreFallbackTable.AUDIO
    MediaType.DOCUMENT -> MediaStoreFallbackTable.FILES
    MediaType.MESSENGER_MEDIA -> MediaStoreFallbackTable.NONE
}
