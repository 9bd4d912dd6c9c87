/*
 * Tests the file-name rules for copies on FAT drives: sanitizing segments and paths, folder-name
 * validity and device-name cleanup. It also covers truncating long paths with a hash tag,
 * collision suffixes, and deriving a stable device id.
 */
package com.brivarix.app.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FsNamesTest {
    @Test
    fun segmentsAreMadeSafeForFatDrives() {
        // Forbidden characters become underscores and reserved names such as CON get a leading
        // underscore. A leading dot is kept, and trailing dots and spaces are stripped.
        assertEquals("a_b_c.jpg", FsNames.sanitizeSegment("a:b?c.jpg"))
        assertEquals("_CON.txt", FsNames.sanitizeSegment("CON.txt"))
        assertEquals(".nomedia", FsNames.sanitizeSegment(".nomedia"))
        assertEquals("photo", FsNames.sanitizeSegment("photo. "))
        assertEquals("DCIM/_AUX/x_y.jpg", FsNames.sanitizeRelPath("DCIM/AUX/x|y.jpg"))
        assertFalse(FsNames.isValidFolderNameSegment("a*b"))
        assertFalse(FsNames.isValidFolderNameSegment(".."))
    }

    @Test
    fun deviceNamesAreCollapsedTitleCasedAndNeverEmpty() {
        assertEquals("Samsung Galaxy S21", FsNames.sanitizeDeviceName("  samsung   galaxy S21 "))
        assertEquals("Android", FsNames.sanitizeDeviceName("?"))
    }

    @Test
    fun longPathsAreTruncatedWithAStableTagAndCollisionsGetTheHash() {
        val long = "DCIM/" + "x".repeat(300) + ".jpg"
        // The sanitized path is truncated with 30 passed as the extra length. The result ends in a
        // tilde, the first eight hash characters and the extension, and 30 plus its length stays
        // within 240.
        val cut = FsNames.truncateRelPathIfNeeded(FsNames.sanitizeAndTruncateRelPath(long, "abcdef0123"), "abcdef0123", 30)
        assertTrue(cut.endsWith("~abcdef01.jpg"))
        assertTrue(30 + cut.length <= 240)
        // Collision suffixes likewise put the first eight hash characters before the extension.
        assertEquals("DCIM/a~12345678.jpg", FsNames.withCollisionSuffix("DCIM/a.jpg", "123456789"))
    }

    @Test
    fun stableDeviceIdIsAUuidAndRefusesBrokenIds() {
        // The id ignores the case of its hex input and is 36 characters long. It is null for the
        // specific id checked below and for non-hex input.
        val id = StableDeviceId.fromAndroidId("0123456789ABCDEF")
        assertEquals(id, StableDeviceId.fromAndroidId("0123456789abcdef"))
        assertEquals(36, id!!.length)
        assertNull(StableDeviceId.fromAndroidId("9774d56d682e549c"))
        assertNull(StableDeviceId.fromAndroidId("not-hex"))
    }
}
