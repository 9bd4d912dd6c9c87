package com.brivarix.app.domain

/** [DeviceFileChecker]'s verdict for one device path. */
sealed interface DevicePathStatus {
    /**
     * Missing carries no hash; only Present has content to compare.
     */
    data object Missing : DevicePathStatus

    /** Present; [actualSha256] is the file's SHA-256 hex. */
    data class Present(val actualSha256: String) : DevicePathStatus
}
