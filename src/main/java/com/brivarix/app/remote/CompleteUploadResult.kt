package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * Also carried per item inside BatchCompleteOutcome.Ok.
 */
@Serializable
data class CompleteUploadResult(
    /** Id do arquivo no Google Drive. */
    val driveFileId: String,
    /** Tamanho verificado. */
    val verifiedSize: Long,
)
