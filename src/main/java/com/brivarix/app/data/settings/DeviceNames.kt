package com.brivarix.app.data.settings

import android.os.Build
import com.brivarix.app.core.util.FsNames

/** Default device name derived from the Build fields, sanitized. */
fun defaultDeviceName(): String =
    FsNames.sanitizeDeviceName("${Build.MANUFACTURER} ${Build.MODEL}")

/** The explicit override wins; otherwise the Build-derived default. */
fun AppSettings.resolvedDeviceName(): String = deviceNameOverride ?: defaultDeviceName()
