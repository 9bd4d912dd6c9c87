package com.brivarix.app

import android.content.Context
import com.brivarix.app.core.model.RunState
import com.brivarix.app.data.drive.DriveRegistry
import com.brivarix.app.data.drive.VolumeDetector
import com.brivarix.app.data.history.UsbHistoryStore
import com.brivarix.app.data.media.MediaStoreOpener
import com.brivarix.app.data.media.MediaStoreScanner
import com.brivarix.app.data.settings.DataStoreSettingsStore
import com.brivarix.app.data.settings.SettingsStore
import com.brivarix.app.license.DataStoreLicenseIdentityStore
import com.brivarix.app.license.LicenseIdentityStore
import com.brivarix.app.remote.AndroidRemoteCredentialStore
import com.brivarix.app.remote.DataStoreRemoteSettingsStore
import com.brivarix.app.remote.RemoteCredentialStore
import com.brivarix.app.remote.RemoteSettingsStore
import com.brivarix.app.security.AndroidKeystorePinCrypto
import com.brivarix.app.security.AppLockController
import com.brivarix.app.security.AppLockRuntime
import com.brivarix.app.security.AppLockSettingsStore
import com.brivarix.app.security.BiometricSupport
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Creates each store and service once, from the application context, so this graph never holds an
 * Activity or Service alive.
 */
class AppGraph(context: Context) {
    internal val appContext: Context = context.applicationContext

    val settingsStore: SettingsStore = DataStoreSettingsStore(appContext)
    val driveRegistry: DriveRegistry = DriveRegistry(settingsStore)
    val volumeDetector: VolumeDetector = VolumeDetector(appContext)
    val mediaStoreScanner: MediaStoreScanner = MediaStoreScanner(appContext.contentResolver)
    val photoOpener: MediaStoreOpener = MediaStoreOpener(appContext.contentResolver)
    /**
     * Plain JSON file in app-private storage; it is removed with the app's data.
     */
    val usbHistoryStore: UsbHistoryStore = UsbHistoryStore(File(appContext.filesDir, "usb-history.json"))
    val remoteCredentialStore: RemoteCredentialStore = AndroidRemoteCredentialStore(appContext)
    val remoteSettingsStore: RemoteSettingsStore = DataStoreRemoteSettingsStore(appContext)
    val licenseIdentityStore: LicenseIdentityStore = DataStoreLicenseIdentityStore(appContext)
    val appLockSettingsStore: AppLockSettingsStore = AppLockSettingsStore(appContext)
    val appLockController: AppLockController = AppLockController(
        appLockSettingsStore,
        AndroidKeystorePinCrypto()
    )
    val appLockRuntime: AppLockRuntime = AppLockRuntime()
    val biometricSupport: BiometricSupport = BiometricSupport(appContext)

    /**
     * Starts as Idle. Only publishJobState writes it; callers read the StateFlow view.
     */
    private val mutableJobState = MutableStateFlow<RunState>(RunState.Idle)
    val jobState: StateFlow<RunState> = mutableJobState

    /**
     * Replaces the current value, so collectors may skip intermediate states and see only the
     * latest. Setting a value equal to the current one does not notify them.
     */
    fun publishJobState(state: RunState) {
        mutableJobState.value = state
    }
}
