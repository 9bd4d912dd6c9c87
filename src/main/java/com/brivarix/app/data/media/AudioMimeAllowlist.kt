package com.brivarix.app.data.media

/**
 * Allowlist de áudio aceito pela categoria áudio: os MIMEs de [KnownMediaExtensions.AUDIO].
 * Um MIME ausente passa (o scanner assume `audio/mpeg`).
 */
object AudioMimeAllowlist {
    fun isAllowedAudio(mime: String?): Boolean =
        mime == null || mime in KnownMediaExtensions.AUDIO.values
}
