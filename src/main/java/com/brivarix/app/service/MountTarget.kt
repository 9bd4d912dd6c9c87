package com.brivarix.app.service

import com.brivarix.app.core.model.DriveRef
import java.io.File

/**
 * Endereça o mount preferindo `volumeUuid`. `mountPath` é o hint que o broadcast carrega e é
 * usado como fallback na comparação.
 */
data class MountTarget(
    val volumeUuid: String? = null,
    val mountPath: File? = null,
) {
    init {
        // At least one hint is required, so a target can always be matched.
        require(volumeUuid != null || mountPath != null) { "MountTarget precisa de ao menos um hint" }
    }

    /**
     * Either hint alone is enough. Paths compare by canonicalFile, which resolves symlinks and can
     * throw IOException.
     */
    fun matches(ref: DriveRef): Boolean =
        (volumeUuid != null && ref.volumeUuid == volumeUuid) ||
            (mountPath != null && ref.mountPath.canonicalFile == mountPath.canonicalFile)
}
