package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

/** A single journal line; only [op] and [at] are required. */
@Serializable
data class JournalLine(
    val op: String,
    val at: String,
    val appVersion: String? = null,
    val planned: Int? = null,
    val src: String? = null,
    val dst: String? = null,
    val sha256: String? = null,
    val size: Long? = null,
    val mtime: Long? = null,
    val takenAt: Long? = null,
    val mime: String? = null,
    val verified: Boolean? = null,
    val reason: String? = null,
    val copied: Int? = null,
    val aliased: Int? = null,
    val failed: Int? = null,
    val mediaType: String? = null,
)
