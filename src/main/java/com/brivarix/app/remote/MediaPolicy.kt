package com.brivarix.app.remote

import com.brivarix.app.core.model.MediaType

/** The media types a remote run backs up: the fresh ping's, or the cached ones when the ping is not fresh. */
data class MediaPolicy(
    val photos: Boolean,
    val videos: Boolean,
    val documents: Boolean,
    val audio: Boolean,
    val messengerMedia: Boolean,
    val revision: Long,
) {
    fun allows(type: MediaType): Boolean = when (type) {
        MediaType.PHOTO -> photos
        MediaType.VIDEO -> videos
        MediaType.DOCUMENT -> documents
        MediaType.AUDIO -> audio
        MediaType.MESSENGER_MEDIA -> messengerMedia
    }
}
