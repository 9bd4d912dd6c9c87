package com.brivarix.app.accessibility

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

private const val TAG = "BrivaRixUsbAttach"

/**
 * Returns false rather than throwing if no settings screen exists or it fails to start.
 */
fun openAccessibilityServiceSettings(context: Context): Boolean {
    // NEW_TASK lets this start from a non-Activity context.
    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        if (intent.resolveActivity(context.packageManager) == null) {
            Log.d(TAG, "decision=activity_ausente")
            return false
        }
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.d(TAG, "decision=falha_ao_abrir erro=${e::class.simpleName}")
        false
    }
}
