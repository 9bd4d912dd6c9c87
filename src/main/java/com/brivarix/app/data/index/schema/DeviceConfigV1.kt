package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

/**
 * Per-phone configuration.
 */
@Serializable
data class DeviceConfigV1(
    val schema: String = DEVICE_CONFIG_SCHEMA,
    val deviceId: String,
    val deviceName: String,
    val folderName: String,
    val model: String,
    val androidSdk: Int,
    val mode: String,
    val selectedFolders: List<String> = emptyList(),
    val exclusions: ExclusionsV1 = ExclusionsV1(),
    val verifyAfterCopy: Boolean = true,
    val updatedAt: String,
    val categories: UsbCategoriesV1? = null
)

/**
 * Schema identifier of the device config, version 1.
 */
const val DEVICE_CONFIG_SCHEMA = "brivarix.config/1"
