package com.brivarix.app.remote

/** Resultado de completar o upload de um item no endpoint em lote. */
sealed interface BatchCompleteOutcome {
    data class Ok(val result: CompleteUploadResult) : BatchCompleteOutcome
    /**
     * The error is for this item only. This differs from NotProcessed.
     */
    data class Failed(val error: RemoteApiException) : BatchCompleteOutcome

    /** Item que não chegou a ser processado. */
    data object NotProcessed : BatchCompleteOutcome
}
