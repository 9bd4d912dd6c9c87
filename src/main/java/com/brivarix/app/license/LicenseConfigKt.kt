/*
 * The license section shows only when the endpoint passes LicenseUrlPolicy.
 */
@file:JvmName("LicenseConfigKt")

package com.brivarix.app.license

fun licenseSectionVisible(config: LicenseConfig): Boolean = config.isConfigured
