/*
 * Serializable record of three counts; bytes is a Long, so it can exceed Int range.
 */
package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

@Serializable
data class IndexCountsV1(
    val files: Int,
    val aliases: Int,
    val bytes: Long
)
