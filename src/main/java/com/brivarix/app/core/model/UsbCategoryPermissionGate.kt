package com.brivarix.app.core.model

import android.Manifest
import android.os.Build

/**
 * USB video/audio runtime permission helper.
 *
 *  - On API 33+, video (`READ_MEDIA_VIDEO`) and audio (`READ_MEDIA_AUDIO`)
 *    categories need their runtime permission.
 *  - A denied category is dropped from the selection.
 *  - Below API 33 nothing is requested.
 */
object UsbCategoryPermissionGate {
    /**
     * The runtime permissions a USB media-category selection still needs:
     * requested video/audio categories whose permission isn't granted yet.
     * Below API 33, always empty.
     */
    fun permissionsToRequest(
        desired: UsbCategorySelection,
        sdkInt: Int,
        grantedPermissions: Set<String>,
    ): List<String> {
        // READ_MEDIA_VIDEO and READ_MEDIA_AUDIO exist only from API 33, so lower levels never ask
        // for anything.
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) return emptyList()
        // Only wanted, not yet granted categories remain; e.g. videos granted plus audio wanted
        // but ungranted yields just READ_MEDIA_AUDIO.
        return listOfNotNull(
            Manifest.permission.READ_MEDIA_VIDEO
                .takeIf { desired.videos && it !in grantedPermissions },
            Manifest.permission.READ_MEDIA_AUDIO
                .takeIf { desired.audio && it !in grantedPermissions },
        )
    }

    /**
     * Applies observed `grantResults` to `desired`: a denied category is
     * turned off; granted or unasked categories stay as requested.
     */
    fun applyGrantResult(
        desired: UsbCategorySelection,
        grantResults: Map<String, Boolean>,
    ): UsbCategorySelection {
        var result = desired
        // Compared with false so an absent key, meaning unasked, gives null and keeps the category
        // as requested.
        if (grantResults[Manifest.permission.READ_MEDIA_VIDEO] == false) {
            result = result.copy(videos = false)
        }
        if (grantResults[Manifest.permission.READ_MEDIA_AUDIO] == false) {
            result = result.copy(audio = false)
        }
        return result
    }

    /**
     * Whether `selection` still needs any runtime permission before it can be
     * committed. Below API 33 never true.
     */
    fun needsAttention(
        selection: UsbCategorySelection,
        sdkInt: Int,
        grantedPermissions: Set<String>,
    ): Boolean = permissionsToRequest(selection, sdkInt, grantedPermissions).isNotEmpty()
}
