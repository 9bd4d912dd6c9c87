package com.brivarix.app.remote

/**
 * Quiet-by-default rendering of the remote destination.
 */
sealed interface RemoteDestinationUiState {
    /** The remote destination is blocked by an incompatible server. */
    data object BlockedIncompatibleServer : RemoteDestinationUiState

    /** Nothing to surface. */
    data object Quiet : RemoteDestinationUiState
}

fun remoteDestinationUiState(
    enrollment: EnrollmentState,
    lastRun: RemoteRunStatus,
    enabled: Boolean,
): RemoteDestinationUiState = when {
    // An unsupported root folder at enrollment blocks regardless of the last run.
    enrollment == EnrollmentState.ROOT_FOLDER_UNSUPPORTED ->
        RemoteDestinationUiState.BlockedIncompatibleServer
    // A NO_FRESH_PING block stays quiet; other block reasons are surfaced.
    lastRun is RemoteRunStatus.RootFolderBlocked &&
        lastRun.reason != RootFolderBlockReason.NO_FRESH_PING ->
        RemoteDestinationUiState.BlockedIncompatibleServer
    else -> RemoteDestinationUiState.Quiet
}
