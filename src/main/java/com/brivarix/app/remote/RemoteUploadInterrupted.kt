/*
 * Exception that carries the last saved queue entry when an upload stops early.
 */
package com.brivarix.app.remote

internal class RemoteUploadInterrupted(
    val checkpoint: RemoteQueueEntry,
) : Exception()
