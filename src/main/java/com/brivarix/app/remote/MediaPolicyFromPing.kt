package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/** The media types the server accepts, as its ping reports them (cached by [RemoteSettingsStore.setCachedMediaPolicy]). */
@Serializable
data class MediaPolicyFromPing(
    val photos: Boolean,
    val videos: Boolean,
    val revision: Long,
    val documents: Boolean = false,
    val audio: Boolean = false,
    val messengerMedia: Boolean = false,
)
