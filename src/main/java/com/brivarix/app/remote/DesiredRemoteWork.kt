package com.brivarix.app.remote

/**
 * Estado desejado das duas esteiras de upload remoto.
 *
 * - [normalUploadsEnabled] — uploads normais habilitados.
 * - [nightlyBatchActive] — lote noturno ativo.
 */
data class DesiredRemoteWork(
    val normalUploadsEnabled: Boolean,
    val nightlyBatchActive: Boolean,
)
