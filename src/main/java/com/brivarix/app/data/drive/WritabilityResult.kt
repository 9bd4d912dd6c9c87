package com.brivarix.app.data.drive

/** Resultado da verificação de escrita no drive. */
sealed interface WritabilityResult {
    data object Writable : WritabilityResult
    /**
     * reason carries the refusal as plain text.
     */
    data class Denied(val reason: String) : WritabilityResult
}
