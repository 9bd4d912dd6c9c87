package com.brivarix.app.remote

import kotlinx.serialization.json.Json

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

private const val RECONCILE_CONNECT_TIMEOUT_MS = 15_000

private const val RECONCILE_READ_TIMEOUT_MS = 30_000

/**
 * Unknown response fields are ignored instead of failing the decode.
 */
internal val reconcileJson = Json { ignoreUnknownKeys = true }

/**
 * Aplica as reações do reconcile sobre a fila local (função pura, sem disco):
 *  - `present`/ausente -> intocado
 *  - `suppressed` -> SUPPRESSED com `retryAt = null`, `updatedAt = nowIso()`,
 *    preservando `errorCode`/`errorMessage` e `attempts`. Idempotente:
 *    já-SUPPRESSED passa intocado.
 *  - `reupload` -> volta a QUEUED, zerando `retryCount`/`attempts`,
 *    `nextAttemptAt`/`retryAt`, erros e `cooldownUntil`, desde que o arquivo
 *    local ainda exista ([localOriginalStillExists]); caso contrário a
 *    entrada fica intocada.
 */
internal fun applyReconcileActions(
    entries: List<RemoteQueueEntry>,
    actions: Map<String, ReconcileAction>,
    localOriginalStillExists: (RemoteQueueEntry) -> Boolean,
    nowIso: () -> String,
): List<RemoteQueueEntry> {
    // An empty map returns the same list, and `nowIso` is never called.
    if (actions.isEmpty()) return entries
    return entries.map { entry ->
        val uploadId = entry.uploadId ?: return@map entry
        when (actions[uploadId]) {
            ReconcileAction.Suppressed ->
                if (entry.state == RemoteItemState.SUPPRESSED.name) {
                    entry
                } else {
                    entry.copy(
                        state = RemoteItemState.SUPPRESSED.name,
                        retryAt = null,
                        updatedAt = nowIso(),
                    )
                }
            ReconcileAction.Reupload ->
                if (localOriginalStillExists(entry)) {
                    entry.copy(
                        state = RemoteItemState.QUEUED.name,
                        errorCode = null,
                        errorMessage = null,
                        attempts = 0,
                        retryCount = 0,
                        nextAttemptAt = null,
                        retryAt = null,
                        cooldownUntil = null,
                        updatedAt = nowIso(),
                    )
                } else {
                    entry
                }
            // `null` means the `uploadId` had no action in the response.
            ReconcileAction.Present, null -> entry
        }
    }
}

/** [RemoteReconcileGateway] over HTTPS; an action the app does not know counts as present. */
class HttpRemoteReconcileGateway : RemoteReconcileGateway {
    override fun reconcile(credential: RemoteCredential, uploadIds: List<String>): ReconcileResponse {
        val reply = remoteRequest(
            credential.endpoint, RemoteWire.RECONCILE,
            reconcileJson.encodeToString(RemoteWire.ReconcileRequest.serializer(), RemoteWire.ReconcileRequest(uploadIds)),
            credential.secret, credential.deviceId, RECONCILE_CONNECT_TIMEOUT_MS, RECONCILE_READ_TIMEOUT_MS,
        ).decode(reconcileJson, RemoteWire.ReconcileReply.serializer())
        return ReconcileResponse(
            reply.policy,
            reply.actions.mapValues { (_, action) ->
                when (action) {
                    "reupload" -> ReconcileAction.Reupload
                    "suppressed" -> ReconcileAction.Suppressed
                    else -> ReconcileAction.Present
                }
            },
        )
    }
}
