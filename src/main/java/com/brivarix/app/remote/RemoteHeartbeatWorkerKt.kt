package com.brivarix.app.remote

import com.brivarix.app.core.model.FolderSelection
import java.util.concurrent.CancellationException

/**
 * Returns null only when the queue cannot be loaded or summarized. A failed folder lookup degrades
 * to a null folder and still yields a report; a cancelled one cancels the caller.
 */
suspend fun buildHeartbeatQueueReport(
    loadQueue: () -> List<RemoteQueueEntry>,
    folderSelection: suspend () -> FolderSelection?,
    deviceEnvironment: RemoteDeviceEnvironment
): RemoteQueueHealthReport? {
    val queueEntries = try {
        loadQueue()
    } catch (_: Exception) {
        return null
    }
    val selectedFolder = try {
        folderSelection()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }
    return try {
        summarizeQueueHealth(
            queueEntries,
            buildDeviceStateReport(deviceEnvironment, selectedFolder, null, null)
        )
    } catch (_: Exception) {
        null
    }
}
