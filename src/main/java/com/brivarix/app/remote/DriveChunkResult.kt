package com.brivarix.app.remote

/**
 * Resultado do envio de um chunk dos bytes à URI resumível do Drive.
 * `receivedUpToInclusive` é inclusivo.
 */
sealed interface DriveChunkResult {

    /** Sessão aceita novos bytes; o Drive confirmou até `receivedUpToInclusive`. */
    data class Incomplete(val receivedUpToInclusive: Long) : DriveChunkResult

    /** Upload concluído: [driveFileId] é o id do arquivo no Google Drive, se informado. */
    data class Complete(val driveFileId: String?) : DriveChunkResult

    /** A sessão expirou. */
    data object SessionExpired : DriveChunkResult

    /** Nada foi recebido ainda: sessão sem bytes confirmados. */
    data object NotStarted : DriveChunkResult
}
