/*
 * Serializable record of the creating app, version and platform; only version has no default.
 */
package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

@Serializable
data class CreatedByV1(
  val app: String = "CHUPA CABRA",
  val version: String,
  val platform: String = "android"
)
