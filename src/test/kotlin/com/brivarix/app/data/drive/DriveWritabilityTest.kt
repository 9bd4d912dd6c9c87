package com.brivarix.app.data.drive

import android.app.AppOpsManager
import com.brivarix.app.core.model.DriveRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveWritabilityTest {
    @get:Rule val drive = TemporaryFolder()

    private fun allFilesAccess(granted: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.addExternalDir("sdcard")
        app.getSystemService(AppOpsManager::class.java)!!.setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
        )
    }

    private fun ref(path: File) = DriveRef(volumeUuid = "ABCD-1234", mountPath = path, label = "USB", freeBytes = 1L shl 30)

    @Test
    fun aMountedDriveWithAllFilesAccessIsWritableAndTheProbeLeavesNoFile() {
        allFilesAccess(true)
        assertEquals(WritabilityResult.Writable, DriveWritability.check(ref(drive.root)))
        assertTrue(File(drive.root, "CHUPA CABRA").list()!!.isEmpty())
    }

    @Test
    fun refusalsNameTheirCause() {
        allFilesAccess(false)
        assertTrue(DriveWritability.check(ref(drive.root)) is WritabilityResult.Denied)
        allFilesAccess(true)
        val gone = DriveWritability.check(ref(File(drive.root, "unmounted")))
        assertTrue((gone as WritabilityResult.Denied).reason.contains("não está montado"))
    }
}
