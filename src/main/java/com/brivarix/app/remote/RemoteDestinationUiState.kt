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
