package com.brivarix.app.remote

/**
 * Also carried per item inside BatchCompleteOutcome.Ok.
 */
data class CompleteUploadResult(
    /** Id do arquivo no Google Drive. */
    val driveFileId: String,
    /** Tamanho verificado. */
    val verifiedSize: Long,
)
