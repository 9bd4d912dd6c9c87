package com.brivarix.app.remote

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-global remote job status for the settings UI. */
object RemoteStatus {
    private val mutableState = MutableStateFlow<RemoteRunStatus>(RemoteRunStatus.Idle)
    val state: StateFlow<RemoteRunStatus> = mutableState

    /**
     * StateFlow keeps only the latest value. Collectors can miss intermediate statuses, and an
     * equal status is not re-emitted.
     */
    fun publish(status: RemoteRunStatus) {
        mutableState.value = status
    }
}
