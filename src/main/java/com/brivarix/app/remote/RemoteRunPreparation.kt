/*
 * Models the result of preparing a remote run: either stop with a WorkManager result, or proceed
 * with the gathered credential, gateway, settings and media policy.
 */
package com.brivarix.app.remote

import androidx.work.ListenableWorker

sealed interface RemoteRunPreparation {
    data class Stop(val result: ListenableWorker.Result) : RemoteRunPreparation

    data class Ready(
        val credential: RemoteCredential,
        val gateway: HttpRemoteGateway,
        val freshPing: PingResult?,
        val settings: RemoteSettings,
        val mediaPolicy: MediaPolicy,
    ) : RemoteRunPreparation
}
