package com.brivarix.app.core.model

/**
 * Maps the set of granted runtime permissions to a [MediaAccessState].
 *
 * The SDK level is passed in rather than read from `android.os.Build.VERSION`,
 * so the mapping carries no Android framework dependency.
 */
object MediaAccessEvaluator {
    fun evaluate(sdkInt: Int, granted: Set<String>): MediaAccessState {
        val hasFullGrant = if (sdkInt >= 33)
            granted.contains("android.permission.READ_MEDIA_IMAGES")
        else
            granted.contains("android.permission.READ_EXTERNAL_STORAGE")
        // Checked before the partial grant, so holding both permissions yields FullAccess.
        if (hasFullGrant) return MediaAccessState.FullAccess

        // The user-selected grant counts only from SDK 34; below that it yields Denied.
        if (sdkInt >= 34 && granted.contains("android.permission.READ_MEDIA_VISUAL_USER_SELECTED"))
            return MediaAccessState.PartialAccess

        return MediaAccessState.Denied
    }
}
