package com.brivarix.app.core.model

/**
 * State of the current backup engine run, surfaced to the UI.
 */
sealed interface RunState {
    /** No run in progress. */
    data object Idle : RunState

    /** Scanning the source for candidate media. */
    data class Scanning(val found: Int) : RunState

    /** Planning the scan result into actions. */
    data class Planning(val candidates: Int) : RunState

    /** Verifying items before copying. */
    data class Verifying(val done: Int, val total: Int, val currentName: String) : RunState

    /** Checking pending items against what is already on the target. */
    data class CheckingExisting(val checked: Int, val total: Int) : RunState

    /** Copying files to the target. */
    data class Copying(
        val done: Int,
        val total: Int,
        val bytesDone: Long,
        val bytesTotal: Long,
        val currentName: String,
        val isBacklog: Boolean = false,
        val perCategoryBytesProtected: Map<MediaType, Long> = emptyMap(),
    ) : RunState

    /** Copying paused; the run resumes into Copying. */
    data object Paused : RunState

    /** Cancellation requested; the engine is draining. */
    data object Cancelling : RunState

    /** Run ended cleanly. */
    data class Finished(
        val copied: Int,
        val aliased: Int,
        val skipped: Int,
        val failed: Int,
        val bytes: Long,
        val perCategoryCopied: Map<MediaType, Int> = emptyMap(),
        val perCategoryBytesProtected: Map<MediaType, Long> = emptyMap(),
    ) : RunState

    /** Run was cancelled mid-flight. */
    data object Cancelled : RunState

    /** Run failed. */
    data class Failed(val reason: FailReason) : RunState
}
