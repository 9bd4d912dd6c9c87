package com.brivarix.app.remote

interface RemoteGateway {
    /**
     * Hook for reporting queue health metadata; does nothing by default.
     */
    fun reportQueueHealth(credential: RemoteCredential, report: RemoteQueueHealthReport) = Unit

    fun ping(credential: RemoteCredential): PingResult
    fun openUpload(credential: RemoteCredential, item: RemoteUploadItem): OpenUploadResult
    /**
     * Opens multiple items. Implementations that do not have a native batch endpoint may keep
     * the sequential fallback.
     */
    @Throws(RemoteApiException::class)
    fun batchOpenUpload(
        credential: RemoteCredential,
        items: List<RemoteUploadItem>
    ): List<BatchOpenOutcome> = items.map { item ->
        try {
            // Returns one outcome per item, in input order. Only RemoteApiException is captured
            // per item; any other exception aborts the whole batch.
            BatchOpenOutcome.Ok(openUpload(credential, item))
        } catch (failure: RemoteApiException) {
            BatchOpenOutcome.Failed(failure)
        }
    }
    fun completeUpload(credential: RemoteCredential, uploadId: String): CompleteUploadResult
    /**
     * Completes multiple uploads. A failed outcome for one upload does not affect the outcomes
     * of the others.
     */
    @Throws(RemoteApiException::class)
    fun batchCompleteUpload(
        credential: RemoteCredential,
        uploadIds: List<String>
    ): List<BatchCompleteOutcome> = uploadIds.map { uploadId ->
        try {
            // Calls are made one at a time in list order; duplicate ids are completed once per
            // occurrence, not merged.
            BatchCompleteOutcome.Ok(completeUpload(credential, uploadId))
        } catch (failure: RemoteApiException) {
            BatchCompleteOutcome.Failed(failure)
        }
    }
    fun refreshSession(credential: RemoteCredential, uploadId: String): OpenUploadResult.Ready
}
