package com.brivarix.app.accessibility

import android.content.Context
import android.provider.Settings

const val USB_LOCK_SCREEN_ASSIST_COMPONENT =
    "com.brivarix.app/com.brivarix.app.accessibility.UsbLockScreenAssistService"

/**
 * The settings value is a list of components separated by ':'. ';' is also accepted, blanks are
 * dropped, and null gives an empty list. For example, "a/b: c/d" gives ["a/b", "c/d"].
 */
fun parseEnabledAccessibilityServices(raw: String?): List<String> =
    raw.orEmpty()
        .split(':', ';')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

/**
 * Needs the global switch on and an exact, case-sensitive match of the full component name.
 */
fun isAccessibilityServiceEnabled(
    accessibilityEnabled: Boolean,
    enabledServicesRaw: String?,
    targetComponent: String
): Boolean = accessibilityEnabled && parseEnabledAccessibilityServices(enabledServicesRaw).contains(targetComponent)

fun isUsbLockScreenAssistEnabled(context: Context): Boolean {
    val resolver = context.contentResolver
    return isAccessibilityServiceEnabled(
        accessibilityEnabled = Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1,
        enabledServicesRaw = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
        targetComponent = USB_LOCK_SCREEN_ASSIST_COMPONENT
    )
}
