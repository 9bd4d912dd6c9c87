package com.brivarix.app.core.model

// Type of an enumerated media item.
enum class MediaType { PHOTO, VIDEO, DOCUMENT, AUDIO, MESSENGER_MEDIA }
