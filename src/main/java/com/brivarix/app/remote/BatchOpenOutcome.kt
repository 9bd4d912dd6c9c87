package com.brivarix.app.remote

/** Resultado de abrir o upload de um item na resposta do endpoint em lote. */
sealed interface BatchOpenOutcome {
    data class Ok(val result: OpenUploadResult) : BatchOpenOutcome
    /**
     * The error is for this item only. This differs from NotProcessed.
     */
    data class Failed(val error: RemoteApiException) : BatchOpenOutcome

    /** Item que não chegou a ser processado. */
    data object NotProcessed : BatchOpenOutcome
}
