@file:JvmName("AppLockControllerKt")

package com.brivarix.app.security

import java.util.Base64

/**
 * Stored with every new salt by persistPin.
 */
internal const val CURRENT_SALT_VERSION = 1

internal fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/**
 * Malformed input gives null instead of the decoder's exception.
 */
internal fun decodeBase64(text: String): ByteArray? =
    runCatching { Base64.getDecoder().decode(text) }.getOrNull()
