@file:JvmName("DeviceConfigV1Kt")

package com.brivarix.app.data.index.schema

/**
 * Schema identifier of the device config, version 1.
 */

const val DEVICE_CONFIG_SCHEMA = "brivarix.config/1"
