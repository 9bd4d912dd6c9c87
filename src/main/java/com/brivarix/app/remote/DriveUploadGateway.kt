package com.brivarix.app.remote

/**
 * Rede da esteira direta do Drive: envio dos bytes à URI resumível.
 */
interface DriveUploadGateway {

    /**
     * Envia [chunk] a partir de [rangeStart] (a primeira posição do arquivo é
     * `rangeStart == 0`), sendo [totalSize] o tamanho total do arquivo.
     */
    fun uploadChunk(
        sessionUri: String,
        chunk: ByteArray,
        rangeStart: Long,
        totalSize: Long,
    ): DriveChunkResult

    /**
     * Consulta o status de uma sessão: **Incomplete** para o chamador saber
     * onde retomar; **SessionExpired** se a sessão já expirou;
     * **NotStarted** se nada foi recebido ainda.
     */
    fun queryStatus(sessionUri: String, totalSize: Long): DriveChunkResult
}
