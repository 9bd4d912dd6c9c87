package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/** Upload limits the server reports in its ping: see [RemotePathValidation.isValidSize] and [RemotePathValidation.isAllowedMime]. */
@Serializable
data class RemoteLimits(
    val maxFileBytes: Long,
    val allowedMimes: Set<String>,
)
