package com.brivarix.app.domain

import java.io.FileNotFoundException

/** What the device must answer about a file: its presence and identity. */
interface DeviceFileChecker {
    /**
     * Presence of [relPath] and, when present, its SHA-256 hex for content compare against the
     * index.
     */
    @Throws(FileNotFoundException::class)
    fun statusOf(relPath: String): DevicePathStatus
}
