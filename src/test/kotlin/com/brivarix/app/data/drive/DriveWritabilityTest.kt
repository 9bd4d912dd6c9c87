/*
 * Robolectric tests of the drive writability check, where Devices sets up phone storage and the
 * all-files-access state for each test. A mounted drive with access is Writable, and the probe
 * leaves the CHUPA CABRA folder empty. Without access, or on a path that is not mounted, the
 * result is Denied with a reason.
 */
package com.brivarix.app.data.drive

import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.testing.Devices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveWritabilityTest {
    @get:Rule val drive = TemporaryFolder()

    /**
     * Only mountPath varies. The free space, 1L shl 30, is 1 GiB.
     */
    private fun ref(path: File) = DriveRef(volumeUuid = "ABCD-1234", mountPath = path, label = "USB", freeBytes = 1L shl 30)

    @Test
    fun aMountedDriveWithAllFilesAccessIsWritableAndTheProbeLeavesNoFile() {
        Devices.phoneStorage(drive.newFolder("phone"))
        Devices.allFilesAccess(true)
        assertEquals(WritabilityResult.Writable, DriveWritability.check(ref(drive.root)))
        assertTrue(File(drive.root, "CHUPA CABRA").list()!!.isEmpty())
    }

    @Test
    fun refusalsNameTheirCause() {
        Devices.phoneStorage(drive.newFolder("phone"))
        Devices.allFilesAccess(false)
        assertTrue(DriveWritability.check(ref(drive.root)) is WritabilityResult.Denied)
        Devices.allFilesAccess(true)
        val gone = DriveWritability.check(ref(File(drive.root, "unmounted")))
        assertTrue((gone as WritabilityResult.Denied).reason.contains("não está montado"))
    }
}
