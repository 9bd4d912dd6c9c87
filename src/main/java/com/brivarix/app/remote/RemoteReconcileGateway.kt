package com.brivarix.app.remote

/** Cota do lote de reconcile por chamada. */
const val RECONCILE_MAX_BATCH_SIZE = 200

/**
 * Fachada de reconciliação: pergunta o estado real da fila remota por
 * `uploadId` e devolve a [ReconcileResponse].
 */
fun interface RemoteReconcileGateway {
    /**
     * Nothing here enforces `RECONCILE_MAX_BATCH_SIZE`, so the list length is not checked.
     */
    fun reconcile(
        credential: RemoteCredential,
        uploadIds: List<String>,
    ): ReconcileResponse
}
