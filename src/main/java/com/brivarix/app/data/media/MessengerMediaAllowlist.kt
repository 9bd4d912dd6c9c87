package com.brivarix.app.data.media

import java.util.Locale

/**
 * Allowlist de pastas específicas de mensageiros que podemos usar para capturar mídia,
 * sob `Android/media/<package>`.
 */
object MessengerMediaAllowlist {
    /**
     * Pacotes de mensageiro cuja pasta `Android/media/<package>` pode ser raspada.
     */
    val PACKAGES: List<String> = listOf(
        "com.whatsapp",
        "com.whatsapp.w4b",
        "org.telegram.messenger",
    )

    private val NORMALIZED_PREFIXES: List<String> = PACKAGES.map { "android/media/$it/" }

    /**
     * Retorna true se `srcRelPath` (caminho relativo, comparado sem diferenciar
     * maiúsculas) começa por uma das pastas de mensageiro permitidas.
     */
    fun isUnderMessengerTree(srcRelPath: String): Boolean {
        val normalized = srcRelPath.trim('/').lowercase(Locale.ROOT)
        return NORMALIZED_PREFIXES.any { normalized.startsWith(it) }
    }
}
