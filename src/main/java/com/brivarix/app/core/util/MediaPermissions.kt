package com.brivarix.app.core.util

import android.Manifest

/**
 * Media-permission policy for the import flows, per API level.
 *
 * Returned as pure lists/predicates so the policy is unit-testable without an
 * Android Context.
 */
object MediaPermissions {

    /**
     * The runtime media permissions to request on the given API [sdkInt].
     *
     * API 33+ uses `READ_MEDIA_IMAGES` / `READ_MEDIA_VIDEO` / `READ_MEDIA_AUDIO`,
     * and API 34+ also `READ_MEDIA_VISUAL_USER_SELECTED`. Below 33,
     * `READ_EXTERNAL_STORAGE` is used. `ACCESS_MEDIA_LOCATION` is always included.
     */
    fun requiredForSdk(sdkInt: Int): List<String> = when {
        sdkInt >= 34 -> listOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
        sdkInt == 33 -> listOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
        )
        else -> listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
        )
    }

    /**
     * The POST_NOTIFICATIONS runtime permission on API 33+; null below 33
     * where no request is needed.
     */
    fun notificationPermissionForSdk(sdkInt: Int): String? =
        if (sdkInt >= 33) Manifest.permission.POST_NOTIFICATIONS else null

    /**
     * Returns true iff the video permission should be requested: API 33+,
     * not already prompted, and `READ_MEDIA_VIDEO` not currently granted.
     */
    fun shouldRequestVideoPermission(
        sdkInt: Int,
        wasPrompted: Boolean,
        grantedPermissions: Set<String>,
    ): Boolean =
        sdkInt >= 33 &&
            !wasPrompted &&
            Manifest.permission.READ_MEDIA_VIDEO !in grantedPermissions

    /**
     * Audio sibling of [shouldRequestVideoPermission], checking `READ_MEDIA_AUDIO`.
     */
    fun shouldRequestAudioPermission(
        sdkInt: Int,
        wasPrompted: Boolean,
        grantedPermissions: Set<String>,
    ): Boolean =
        sdkInt >= 33 &&
            !wasPrompted &&
            Manifest.permission.READ_MEDIA_AUDIO !in grantedPermissions
}
