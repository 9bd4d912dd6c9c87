package com.brivarix.app.ui

import com.brivarix.app.data.drive.FileDriveFs
import com.brivarix.app.data.index.IndexStore
import com.brivarix.app.data.index.schema.IndexV1

/** Loads the index with the given [id] from the volume's mount path; any failure yields null. */
internal class IndexLoader(private val state: VolumeUiState, private val id: String) {
    /**
     * Any Throwable from opening the mount path or loading becomes null, hiding why loading
     * failed.
     */
    suspend fun load(): IndexV1? = try {
        IndexStore.load(FileDriveFs(state.ref.mountPath), id)
    } catch (e: Throwable) { null }
}
