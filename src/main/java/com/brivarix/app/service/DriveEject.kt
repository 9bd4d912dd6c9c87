package com.brivarix.app.service

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Hands off to the device's storage settings so the user can eject the
 * drive.
 *
 * Returns [EjectLaunchResult.Launched] when a settings activity was started, or
 * [EjectLaunchResult.Unavailable] when none of the candidate actions resolves.
 */
internal fun openStorageSettingsForEject(context: Context): EjectLaunchResult {
    // No public intent for "external storage" exists, so try the
    // memory-card action first, then the internal/general fallbacks.
    val candidates = listOf(
        Settings.ACTION_MEMORY_CARD_SETTINGS,
        Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
        Settings.ACTION_SETTINGS,
    )
    // The first action that resolves wins, so the list order sets the preference from specific
    // screens to general settings.
    for (action in candidates) {
        val intent = Intent(action)
        // Checked first because startActivity throws for an intent no activity can handle.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            return EjectLaunchResult.Launched
        }
    }
    // Unlikely, since ACTION_SETTINGS normally resolves.
    return EjectLaunchResult.Unavailable
}
