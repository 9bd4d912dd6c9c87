package com.brivarix.app.ui

import androidx.compose.runtime.MutableState

import com.brivarix.app.AppGraph
import com.brivarix.app.service.adoptDeviceFromDrive

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adopts the device identity of the recovery [candidate] from its drive on the IO dispatcher.
 * If adoption fails or throws, [recoveryFailed] is set. */
internal class RecoveryCheck(
    private val graph: AppGraph,
    private val candidate: RecoveryCandidate,
    private val recoveryFailed: MutableState<Boolean>,
) {
    suspend fun run() {
        val ok = withContext(Dispatchers.IO) {
            // A thrown exception and a refused adoption both end up as false.
            runCatching { adoptDeviceFromDrive(graph, candidate.ref, candidate.device) }
        }.getOrDefault(false)
        // Only sets the flag; a later success never clears an earlier failure.
        if (!ok) recoveryFailed.value = true
    }
}
