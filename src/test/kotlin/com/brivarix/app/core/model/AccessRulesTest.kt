/*
 * Unit tests for the access rules. They cover media access state by SDK level and granted
 * permissions, and when the battery gate and banner show. They also check which media permissions
 * a USB category selection asks for, how grant results trim it, and how an unchosen selection
 * resolves.
 */
package com.brivarix.app.core.model

import com.brivarix.app.domain.BatteryPromptGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessRulesTest {
    private val images = "android.permission.READ_MEDIA_IMAGES"
    private val legacy = "android.permission.READ_EXTERNAL_STORAGE"
    private val selected = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
    private val video = "android.permission.READ_MEDIA_VIDEO"
    private val audio = "android.permission.READ_MEDIA_AUDIO"

    @Test
    fun mediaAccessFollowsTheSdkLevelsPermission() {
        // On 34 the images permission gives full access even when the user-selected one is also
        // granted. The user-selected one alone gives partial access on 34 but is denied on 33.
        assertEquals(MediaAccessState.FullAccess, MediaAccessEvaluator.evaluate(34, setOf(images, selected)))
        assertEquals(MediaAccessState.PartialAccess, MediaAccessEvaluator.evaluate(34, setOf(selected)))
        assertEquals(MediaAccessState.Denied, MediaAccessEvaluator.evaluate(33, setOf(selected)))
        // The legacy storage permission grants full access on 32 and counts for nothing on 33.
        assertEquals(MediaAccessState.FullAccess, MediaAccessEvaluator.evaluate(32, setOf(legacy)))
        assertEquals(MediaAccessState.Denied, MediaAccessEvaluator.evaluate(33, setOf(legacy)))
    }

    @Test
    fun batteryGateIsDismissableButTheBannerIsNot() {
        // The gate can be dismissed, but the banner depends only on the battery state.
        assertTrue(BatteryPromptGate.shouldShowGate(batteryIgnoring = false, dismissed = false))
        assertFalse(BatteryPromptGate.shouldShowGate(batteryIgnoring = false, dismissed = true))
        assertFalse(BatteryPromptGate.shouldShowGate(batteryIgnoring = true, dismissed = false))
        assertTrue(BatteryPromptGate.shouldShowBanner(batteryIgnoring = false))
        assertFalse(BatteryPromptGate.shouldShowBanner(batteryIgnoring = true))
    }

    @Test
    fun usbCategoriesAskOnlyForWantedUngrantedPermissionsAndDropDenied() {
        val wanted = UsbCategorySelection(true, true, false, true, false, true)
        // With video already granted on 33 only audio is requested. On 32 nothing is, and on 34
        // with both granted no attention is needed.
        assertEquals(listOf(audio), UsbCategoryPermissionGate.permissionsToRequest(wanted, 33, setOf(video)))
        assertTrue(UsbCategoryPermissionGate.permissionsToRequest(wanted, 32, emptySet()).isEmpty())
        assertFalse(UsbCategoryPermissionGate.needsAttention(wanted, 34, setOf(video, audio)))

        // A denied audio grant drops audio while the granted video stays.
        val applied = UsbCategoryPermissionGate.applyGrantResult(wanted, mapOf(video to true, audio to false))
        assertTrue(applied.videos)
        assertFalse(applied.audio)
    }

    @Test
    fun anUnchosenSelectionResolvesToPhotosOnly() {
        // Resolving an unchosen selection ignores its flags and returns a fixed photos-only
        // selection. Once chosen, the selection comes back unchanged.
        val unchosen = UsbCategorySelection(false, true, true, true, true, false)
        assertEquals(UsbCategorySelection(true, false, false, false, false, true), UsbCategoryResolver.resolve(unchosen))
        val chosen = unchosen.copy(chosen = true)
        assertEquals(chosen, UsbCategoryResolver.resolve(chosen))
    }
}
