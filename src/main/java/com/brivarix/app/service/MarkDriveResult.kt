package com.brivarix.app.service

/** Resultado da marcação de um drive. */
internal sealed interface MarkDriveResult {
    /**
     * The marker was saved and the drive remembered in the registry.
     */
    data object Marked : MarkDriveResult
    /** Sem gravabilidade comprovada ou marca ilegível — nunca gravar "no escuro". */
    data class Denied(val reason: String) : MarkDriveResult
}
