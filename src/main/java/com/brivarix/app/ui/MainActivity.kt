/*
 * Hosts the app's Compose UI: a fresh launch shows a timed splash and starts a background
 * remote-sync enqueue, then hands over to RootScreen. RootScreen collects settings, job, lock and
 * remote-status flows and polls permission state, removable volumes and USB history every two
 * seconds into local state. One `when` turns that state into a single visible surface, checking
 * lock, storage access, media access, the battery prompt, scope setup, open sub-screens and
 * finally the tabbed shell, in that order. Screen callbacks start backup, restore or cancel jobs,
 * mark drives, or write settings and then mirror the folder selection onto each listed volume. The
 * media-permission request issued from RootScreen comes back through the activity's permission
 * callback, which turns on the matching library settings.
 */
package com.brivarix.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.brivarix.app.AppGraph
import com.brivarix.app.BrivaRixApp
import com.brivarix.app.R
import com.brivarix.app.accessibility.isUsbLockScreenAssistEnabled
import com.brivarix.app.accessibility.openAccessibilityServiceSettings
import com.brivarix.app.core.model.MediaAccessEvaluator
import com.brivarix.app.core.model.MediaAccessState
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.util.MediaPermissions
import com.brivarix.app.data.drive.DriveMarkerResult
import com.brivarix.app.data.history.UsbHistoryV1
import com.brivarix.app.data.index.schema.toUsbCategories
import com.brivarix.app.data.settings.AppSettings
import com.brivarix.app.domain.BatteryPromptGate
import com.brivarix.app.domain.DriveCategoryStats
import com.brivarix.app.domain.SetupState
import com.brivarix.app.remote.RemoteDestinationUiState
import com.brivarix.app.remote.RemoteStatus
import com.brivarix.app.remote.RemoteSyncWorker
import com.brivarix.app.remote.remoteDestinationUiState
import com.brivarix.app.security.AppLockPhase
import com.brivarix.app.service.MarkDriveResult
import com.brivarix.app.service.markDrive
import com.brivarix.app.service.mirrorFolderSelectionToDrive
import com.brivarix.app.service.resolveConsistencyGapOnEdit
import com.brivarix.app.service.resolveUsbCategoryGapOnGrow
import com.brivarix.app.service.startBackupFor
import com.brivarix.app.service.startCancelFor
import com.brivarix.app.service.startRestoreFor
import com.brivarix.app.ui.nav.BrivaRixTab
import com.brivarix.app.ui.screens.ActivityTabScreen
import com.brivarix.app.ui.screens.AllFilesAccessScreen
import com.brivarix.app.ui.screens.AppLockGateScreen
import com.brivarix.app.ui.screens.AppLockLoadingScreen
import com.brivarix.app.ui.screens.AppLockSettingsScreen
import com.brivarix.app.ui.screens.BatteryOptimizationScreen
import com.brivarix.app.ui.screens.DeviceRecoveryScreen
import com.brivarix.app.ui.screens.HomeTabScreen
import com.brivarix.app.ui.screens.LicenseSettingsScreen
import com.brivarix.app.ui.screens.MediaAccessScreen
import com.brivarix.app.ui.screens.RestoreTabScreen
import com.brivarix.app.ui.screens.ScopeEditScreen
import com.brivarix.app.ui.screens.ScopeGateScreen
import com.brivarix.app.ui.screens.SettingsTabScreen
import com.brivarix.app.ui.screens.UsbCategoryEditScreen
import com.brivarix.app.ui.theme.BrivaRixTheme
import com.brivarix.app.util.PermissionChecks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Single activity: it builds the Compose tree and receives the result of the media permission
 * request launched from RootScreen.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate. A null bundle means a new launch rather than a recreation
        // such as rotation, so the splash and the sync both run only on a new launch.
        val showFreshSplash = savedInstanceState == null
        super.onCreate(savedInstanceState)

        // On a fresh launch (no saved state), enqueue a remote sync in the
        // background when remote settings are enabled, and wait for it to finish.
        // The UI is set up right away and does not wait for this.
        if (showFreshSplash) {
            // lifecycleScope is tied to this activity, so if the activity is destroyed the awaited
            // enqueue is cancelled along with it.
            lifecycleScope.launch {
                try {
                    // A ClassCastException here, if the application is not BrivaRixApp, falls into
                    // the catch below like any other failure.
                    val graph = (applicationContext as BrivaRixApp).appGraph
                    // first() takes one snapshot of the remote settings; a later toggle does not
                    // trigger a sync from here.
                    val settings = graph.remoteSettingsStore.settings.first()
                    if (settings.enabled) {
                        RemoteSyncWorker.enqueueAwait(applicationContext)
                    }
                } catch (e: Exception) {
                    // Failures are ignored; the app carries on without the sync.
                }
            }
        }
        setContent {
            BrivaRixTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The initial value comes from showFreshSplash. Saving it means a recreation
                    // after the splash has ended restores false rather than showing the splash
                    // again.
                    var showSplash by rememberSaveable { mutableStateOf(showFreshSplash) }
                    if (showSplash) {
                        // Keyed on Unit, so it runs once while the splash branch is composed.
                        // Setting showSplash to false removes this branch, and that also ends the
                        // effect.
                        LaunchedEffect(Unit) {
                            delay(SPLASH_DURATION_MS)
                            showSplash = false
                        }
                        SplashScreen()
                    } else {
                        RootScreen()
                    }
                }
            }
        }
    }

    /**
     * Handles only the request whose code is MEDIA_PERMISSION_REQUEST_CODE. Other results are
     * passed to super and then ignored here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // READ_MEDIA_VIDEO and READ_MEDIA_AUDIO exist only from API 33 (TIRAMISU), so older
        // devices never reach the settings updates.
        if (requestCode != MEDIA_PERMISSION_REQUEST_CODE || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val graph = (applicationContext as BrivaRixApp).appGraph
        // Turn on the matching library setting for each media permission the user granted.
        fun granted(permission: String) =
            grantResults.getOrNull(permissions.indexOf(permission)) == PackageManager.PERMISSION_GRANTED
        // granted() looks up the permission's position in the request. If the permission was not
        // requested, indexOf gives -1 and getOrNull gives null, so the answer is false. For
        // example, with permissions [VIDEO, AUDIO] and grantResults [0, -1], video counts as
        // granted and audio does not.
        if (granted(Manifest.permission.READ_MEDIA_VIDEO)) {
            lifecycleScope.launch {
                // Only sets the flag to true. A denial leaves the stored value as it was and never
                // turns the flag off.
                graph.settingsStore.update { it.copy(libraryUseAllFolders = true) }
            }
        }
        // Launched as its own coroutine, apart from the video update, and changes only the audio
        // flag in the copy.
        if (granted(Manifest.permission.READ_MEDIA_AUDIO)) {
            lifecycleScope.launch {
                graph.settingsStore.update { it.copy(libraryUseAllAudioFolders = true) }
            }
        }
    }

    companion object {
        /**
         * Must match the code passed to requestPermissions in RootScreen's media-access branch;
         * otherwise onRequestPermissionsResult drops the result.
         */
        const val MEDIA_PERMISSION_REQUEST_CODE = 4701

        /**
         * How long, in milliseconds, the splash stays before RootScreen replaces it.
         */
        const val SPLASH_DURATION_MS = 650L
    }
}

/**
 * Branded splash surface shown while the app starts.
 */
@Composable
internal fun SplashScreen() {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title and loading text come from string resources, so they follow the device
            // locale.
            Text(
                text = stringResource(R.string.home_title),
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                text = stringResource(R.string.splash_loading),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Returns the media-read permissions required on [sdkInt] that are currently granted.
 */
private fun grantedMediaPermissions(context: Context, sdkInt: Int): Set<String> {
    // The result is the subset of these required permissions that the context currently holds. It
    // is empty when none are granted or when none are required for this SDK.
    val needed = MediaPermissions.requiredForSdk(sdkInt)
    return needed
        .filter { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        .toSet()
}

/**
 * Thin wrapper, so that RootScreen's initial state and its poll pass use the same battery check.
 */
private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    return PermissionChecks.isIgnoringBatteryOptimizations(context)
}

/**
 * Same pattern for notifications: one helper is shared by the initial state and refreshOnce.
 */
private fun hasNotificationPermission(context: Context): Boolean {
    return PermissionChecks.hasNotificationPermission(context)
}

/**
 * Top-level composable: picks the lock, onboarding, scope-editing or main shell
 * surface from the current platform, settings and job state.
 */
@Composable
@Suppress("LongMethod", "ComplexMethod", "CyclomaticComplexMethod")
internal fun RootScreen() {
    // LocalContext here is the hosting MainActivity, which the media-permission branch relies on
    // when it casts it to FragmentActivity.
    val context = LocalContext.current
    val app = context.applicationContext as BrivaRixApp
    val appGraph = app.appGraph
    val scope = rememberCoroutineScope()

    // Live platform state, re-read by the poll loop below.
    var hasAllFilesAccess by remember { mutableStateOf(Environment.isExternalStorageManager()) }
    // Seeded once from the current SDK and grants; after that, only refreshOnce updates it.
    var mediaAccessState by remember {
        mutableStateOf(
            MediaAccessEvaluator.evaluate(
                Build.VERSION.SDK_INT,
                grantedMediaPermissions(context, Build.VERSION.SDK_INT),
            ),
        )
    }
    // Each of these platform flags starts from a direct check and is overwritten on every poll
    // pass.
    var batteryIgnoring by remember { mutableStateOf(isIgnoringBatteryOptimizations(context)) }
    var usbLockScreenAssistEnabled by remember { mutableStateOf(isUsbLockScreenAssistEnabled(context)) }
    var notificationsGranted by remember { mutableStateOf(hasNotificationPermission(context)) }

    // Live data from the persistence/data layers.
    var volumes by remember { mutableStateOf<List<VolumeUiState>>(emptyList()) }
    // Null means not loaded yet. A failed Result means loading failed, and the Activity tab
    // receives it as it is.
    var usbHistory by remember { mutableStateOf<Result<UsbHistoryV1>?>(null) }
    // Stays null until the first ensureDeviceId call returns. Until then, recovery candidates are
    // empty.
    var deviceId by remember { mutableStateOf<String?>(null) }
    // Plain remember, so this flag and recoveryInProgress reset when the activity is recreated,
    // unlike the saveable flags further down.
    var recoverySkipped by remember { mutableStateOf(false) }
    var recoveryInProgress by remember { mutableStateOf(false) }
    // Kept as a state object rather than a delegated var, so it can be handed to RecoveryCheck by
    // reference.
    val recoveryFailed = remember { mutableStateOf(false) }

    val appSettingsFlow = appGraph.settingsStore.settings
    // The placeholder AppSettings is used until the store emits, so the first frames evaluate the
    // gates below against it.
    val appSettings by appSettingsFlow.collectAsStateWithLifecycle(
        initialValue = AppSettings("", null),
    )

    // No initial value is needed because jobState is a StateFlow; runState always holds its
    // current value.
    val runState by appGraph.jobState.collectAsStateWithLifecycle()
    // Null until the remote settings store emits for the first time.
    val remoteSettings by appGraph.remoteSettingsStore.settings.collectAsStateWithLifecycle(initialValue = null)
    val remoteRunStatus by RemoteStatus.state.collectAsStateWithLifecycle()
    // True only when remote settings have loaded and the derived destination state is
    // BlockedIncompatibleServer. While the settings are null, the expression is null == true,
    // which is false.
    val remoteSettingsBlocked = remoteSettings?.let { settings ->
        remoteDestinationUiState(
            enrollment = settings.enrollment,
            lastRun = remoteRunStatus,
            enabled = settings.enabled,
        ) == RemoteDestinationUiState.BlockedIncompatibleServer
    } == true

    // Bytes per media type stored on the marked drive. It stays empty when no drive is marked or
    // when the index cannot be loaded.
    var protectedBytes by remember { mutableStateOf<Map<MediaType, Long>>(emptyMap()) }

    // Derive the mounted drive's lastBackupAt + protectedBytes for Home. The history
    // entry is looked up by the marker's driveId; the index is re-loaded when the
    // marked drive changes or the job reaches a terminal state.
    val markedVolume = volumes.firstOrNull { it.markerResult is DriveMarkerResult.Found }
    // Null when no volume has a Found marker, which also makes mountedDriveLastBackupAt null.
    val mountedDriveId = (markedVolume?.markerResult as? DriveMarkerResult.Found)?.marker?.driveId
    // Only the boolean value is used as an effect key, so the index reload happens on a change
    // between terminal and non-terminal state, not on every job progress update.
    val isTerminalIdle = isTerminalRunState(runState)
    // Keyed on the drive id, on terminal/non-terminal and on the device id, so the index is
    // reloaded when a different drive is marked, when a job finishes and when a drive's device is
    // adopted. Only the first volume with a found marker is counted. If several are marked, the
    // rest are not counted.
    LaunchedEffect(mountedDriveId, isTerminalIdle, deviceId) {
        // Uses the markedVolume captured by the composition that launched this effect. A new drive
        // id restarts the effect with the new volume.
        val mounted = markedVolume
        if (mounted == null) {
            protectedBytes = emptyMap()
            return@LaunchedEffect
        }
        // Falls back to ensureDeviceId when the deviceId effect has not yet filled the state.
        val id = deviceId ?: appGraph.settingsStore.ensureDeviceId()
        // The index is read on the IO dispatcher. A null load result makes protectedBytes an empty
        // map rather than keeping the old values.
        protectedBytes = withContext(Dispatchers.IO) {
            IndexLoader(mounted, id).load()
        }?.let(DriveCategoryStats::bytesByCategory) ?: emptyMap()
    }
    // Null when no drive is marked, when history has not loaded, when loading failed (getOrNull),
    // or when the history has no entry for this driveId.
    val mountedDriveLastBackupAt: String? =
        if (mountedDriveId == null) {
            null
        } else {
            val history = usbHistory?.getOrNull()
            history?.drives?.firstOrNull { it.driveId == mountedDriveId }?.lastBackupAt
        }

    // Starting at LOADING shows the lock loading screen until the lock runtime emits its real
    // phase.
    val lockPhase by appGraph.appLockRuntime.uiState.collectAsStateWithLifecycle(
        initialValue = AppLockPhase.LOADING,
    )

    // Sub-screen flags survive rotation.
    var lockRequested by rememberSaveable { mutableStateOf(false) }
    // Like lockRequested, it is saved so that an open license screen survives recreation.
    var licenseRequested by rememberSaveable { mutableStateOf(false) }

    // Follows the stored id, so adopting a drive's device replaces it.
    LaunchedEffect(appSettings.deviceId) {
        // ensureDeviceId is re-run whenever the stored id changes, so the local copy follows the
        // store.
        deviceId = appGraph.settingsStore.ensureDeviceId()
    }

    // One poll pass: re-reads permission state, mounted volumes and USB history.
    val refreshOnce: suspend () -> Unit = remember(context, appGraph) {
        // Remembered with context and appGraph as keys, so the poll loop and the manual refresh
        // call the same lambda. The cheap permission checks run on the calling dispatcher; volume
        // and history loading moves to IO.
        suspend {
            hasAllFilesAccess = Environment.isExternalStorageManager()
            mediaAccessState = MediaAccessEvaluator.evaluate(
                Build.VERSION.SDK_INT,
                grantedMediaPermissions(context, Build.VERSION.SDK_INT),
            )
            batteryIgnoring = isIgnoringBatteryOptimizations(context)
            notificationsGranted = hasNotificationPermission(context)
            usbLockScreenAssistEnabled = isUsbLockScreenAssistEnabled(context)
            // Volumes are assigned before history is loaded, so for a short time the screens can
            // show new volumes next to the previous history.
            val refreshed = withContext(Dispatchers.IO) { loadRemovableVolumes(appGraph) }
            volumes = refreshed
            usbHistory = withContext(Dispatchers.IO) { loadUsbHistoryResult(appGraph) }
        }
    }

    // The loop runs for as long as RootScreen stays in composition and is cancelled when it
    // leaves. The 2 s delay starts after each pass ends, so the real interval is the pass time
    // plus 2 s.
    LaunchedEffect(Unit) {
        while (true) {
            refreshOnce()
            delay(2_000L)
        }
    }

    // Manual refresh: the background poll ticks every 2s; tapping Refresh runs an
    // immediate one-shot reload. The flag is shown by the shell while it runs.
    var refreshing by remember { mutableStateOf(false) }
    // While refreshing is true, further taps are ignored. The finally block clears the flag even
    // if refreshOnce throws or the coroutine is cancelled.
    val onManualRefresh: () -> Unit = {
        if (!refreshing) {
            scope.launch {
                refreshing = true
                try {
                    refreshOnce()
                } finally {
                    refreshing = false
                }
            }
        }
    }

    // Per-drive marking request started from Home, and the drive whose marking failed.
    var markRequestedFor by remember { mutableStateOf<String?>(null) }
    // Holds the volumeUuid of the last mark attempt that did not return Marked. A new attempt
    // clears it.
    var markFailedFor by remember { mutableStateOf<String?>(null) }

    // The enum value is saved across recreation, so the selected tab is kept.
    val tab = rememberSaveable { mutableStateOf(BrivaRixTab.HOME) }
    var folderEditOpen by rememberSaveable { mutableStateOf(false) }
    var usbEditOpen by rememberSaveable { mutableStateOf(false) }

    // One-shot Restore-click workflow: the requested drive, and the drive whose
    // restore never became active.
    var restoreRequestedFor by remember { mutableStateOf<String?>(null) }
    // Cleared on the next Restore tap, so a failure label sits only on the drive that failed.
    var restoreFailedFor by remember { mutableStateOf<String?>(null) }

    // Clear the "Restore requested" status once the requested job has run. If the
    // job never becomes active within the deadline, mark the drive as failed so the
    // user is not left waiting.
    LaunchedEffect(restoreRequestedFor) {
        // Keyed on the requested uuid. When it is set back to null, the effect restarts and
        // returns straight away.
        val requestedUuid = restoreRequestedFor ?: return@LaunchedEffect
        // Waits up to 5 s for any non-terminal job state. If a job is already running, this
        // returns at once and counts as active.
        val becameActive = withTimeoutOrNull(5_000L) {
            appGraph.jobState.first { state -> !isTerminalRunState(state) }
        }
        if (becameActive == null) {
            // Only clears the request and marks it failed if the request is still the one this
            // effect started for.
            if (restoreRequestedFor == requestedUuid) {
                restoreRequestedFor = null
                restoreFailedFor = requestedUuid
            }
            return@LaunchedEffect
        }
        // After the job becomes active, the effect waits with no time limit for it to end before
        // clearing the request.
        appGraph.jobState.first { state -> isTerminalRunState(state) }
        if (restoreRequestedFor == requestedUuid) {
            restoreRequestedFor = null
        }
    }

    // Set when the user cancels a running job; cleared once the job reaches a
    // terminal state.
    var cancelRequested by remember { mutableStateOf(false) }
    // Runs only when cancelRequested becomes true. Resetting it to false restarts the effect,
    // which then returns straight away.
    LaunchedEffect(cancelRequested) {
        if (!cancelRequested) return@LaunchedEffect
        appGraph.jobState.first { state -> isTerminalRunState(state) }
        cancelRequested = false
    }

    // Copied into a val because a delegated var cannot be smart-cast from String? to String in the
    // check below.
    val knownDeviceId = deviceId

    // Dispatch to the active surface: lock → storage permission → media permission →
    // battery prompt → scope picker → sub-screens → main shell.
    when {
        // The first matching branch wins, so a locked app never reaches the permission screens or
        // the shell.
        lockPhase == AppLockPhase.LOADING -> {
            AppLockLoadingScreen()
        }
        lockPhase == AppLockPhase.LOCKED -> {
            AppLockGateScreen(
                controller = appGraph.appLockController,
                biometricSupport = appGraph.biometricSupport,
                onUnlocked = { appGraph.appLockRuntime.markUnlocked() },
            )
        }
        // Without all-files access, every later branch is hidden behind the access screen.
        !SetupState.isReady(hasAllFilesAccess) -> {
            AllFilesAccessScreen(context)
        }
        // Only the Denied state blocks here; any other evaluated state lets the flow continue.
        mediaAccessState == MediaAccessState.Denied -> {
            // Requests the media permissions plus the notification permission, when the SDK has
            // one, in a single dialog. The result comes back to MainActivity's
            // onRequestPermissionsResult under the shared request code.
            MediaAccessScreen(
                onRequest = {
                    val perms = MediaPermissions.requiredForSdk(Build.VERSION.SDK_INT) +
                        listOfNotNull(
                            MediaPermissions.notificationPermissionForSdk(Build.VERSION.SDK_INT),
                        )
                    ActivityCompat.requestPermissions(
                        context as FragmentActivity,
                        perms.toTypedArray(),
                        MainActivity.MEDIA_PERMISSION_REQUEST_CODE,
                    )
                },
                onOpenSettings = {
                    context.startActivity(appDetailsSettingsIntent(context))
                },
            )
        }
        // Whether the gate shows depends on both the live battery check and the stored dismissed
        // flag, and BatteryPromptGate decides how they combine.
        BatteryPromptGate.shouldShowGate(
            batteryIgnoring = batteryIgnoring,
            dismissed = appSettings.batteryPromptDismissed,
        ) -> {
            // The prompt is marked dismissed before the system dialog opens, so the gate does not
            // come back after returning, whatever the user chose.
            BatteryOptimizationScreen(
                onOpenSettings = {
                    scope.launch { dismissBatteryPrompt(appGraph) }
                    context.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                },
                onSkip = {
                    scope.launch { dismissBatteryPrompt(appGraph) }
                },
            )
        }
        // Unconfigured: offer device recovery when candidates exist and the user has
        // not skipped it, otherwise show the scope picker.
        appSettings.folderSelection.mode == SelectionMode.UNCONFIGURED -> {
            // With no device id yet, the candidate list is empty and the scope picker shows
            // instead.
            val candidates = if (knownDeviceId != null) {
                recoveryCandidates(volumes, knownDeviceId)
            } else {
                emptyList()
            }
            // Skipping recovery falls through to the scope picker for the rest of this
            // composition.
            if (candidates.isNotEmpty() && !recoverySkipped) {
                DeviceRecoveryScreen(
                    candidates = candidates,
                    onChoose = { chosen ->
                        scope.launch {
                            // The flag is passed as running so the recovery screen can reflect the
                            // check in progress. The finally block clears it even if RecoveryCheck
                            // throws.
                            recoveryInProgress = true
                            try {
                                // Progress is tracked by recoveryInProgress around this call.
                                RecoveryCheck(appGraph, chosen, recoveryFailed).run()
                            } finally {
                                recoveryInProgress = false
                            }
                        }
                    },
                    onSkip = { recoverySkipped = true },
                    running = recoveryInProgress,
                )
            } else {
                // The folder selection is saved first and the USB categories second; mirroring
                // then reads the stored values. Once the stored mode is no longer UNCONFIGURED,
                // the next settings emission moves past this branch.
                ScopeGateScreen(
                    onSave = { selection, usbCategories ->
                        scope.launch {
                            appGraph.settingsStore.updateFolderSelection(selection)
                            appGraph.settingsStore.updateUsbCategorySelection(usbCategories)
                            // Mirror the new selection onto every mounted drive.
                            mirrorToAllDrives(appGraph, volumes)
                        }
                    },
                )
            }
        }
        // The edit screen closes only after the mirror to every drive has finished, not when Save
        // is tapped.
        folderEditOpen -> {
            ScopeEditScreen(
                current = appSettings.folderSelection,
                onSave = { newSelection ->
                    scope.launch {
                        appGraph.settingsStore.updateFolderSelection(newSelection)
                        mirrorToAllDrives(appGraph, volumes)
                        folderEditOpen = false
                    }
                },
                onCancel = { folderEditOpen = false },
            )
        }
        usbEditOpen -> {
            UsbCategoryEditScreen(
                current = appSettings.usbCategorySelection,
                onSave = { newSelection ->
                    scope.launch {
                        appGraph.settingsStore.updateUsbCategorySelection(newSelection)
                        // Converted once here and reused for the gap check on each volume.
                        val newUsb = newSelection.toUsbCategories()
                        // A snapshot of the volume list at save time, so a poll pass that replaces
                        // volumes does not change which drives are processed.
                        val currentVolumes = volumes
                        withContext(Dispatchers.IO) {
                            for (v in currentVolumes) {
                                // Each step on each drive has its own runCatching. A failure drops
                                // only that step, and the mirror and the other drives still run.
                                runCatching {
                                    resolveConsistencyGapOnEdit(
                                        appGraph = appGraph,
                                        ref = v.ref,
                                        newUsbCategories = newUsb,
                                    )
                                }
                                // On each drive, gap resolution runs before the mirror, so the
                                // mirror runs after the drive's category gap has been handled.
                                runCatching { mirrorFolderSelectionToDrive(appGraph, v.ref) }
                            }
                        }
                        // Set after the IO loop returns, so the screen stays open while the drives
                        // are updated.
                        usbEditOpen = false
                    }
                },
                onCancel = { usbEditOpen = false },
            )
        }
        // The lock and license sub-screens sit below the edit screens in the `when`, so an open
        // editor takes precedence.
        lockRequested -> {
            AppLockSettingsScreen(
                controller = appGraph.appLockController,
                onClose = { lockRequested = false },
                onProtectionDisabled = { appGraph.appLockRuntime.markProtectionDisabled() },
            )
        }
        licenseRequested -> {
            LicenseSettingsScreen(
                graph = appGraph,
                onClose = { licenseRequested = false },
            )
        }
        else -> {
            // Only the tab content is chosen here; the shell gets the refresh state and callback
            // for its own Refresh control.
            AppShell(
                selectedTab = tab.value,
                onTabSelected = { tab.value = it },
                isRefreshing = refreshing,
                onRefresh = onManualRefresh,
            ) { selected ->
                when (selected) {
                    BrivaRixTab.HOME -> {
                        HomeTabScreen(
                            volumes = volumes,
                            runState = runState,
                            markRequestedFor = markRequestedFor,
                            markFailedFor = markFailedFor,
                            mountCancelRequested = cancelRequested,
                            protectedBytes = protectedBytes,
                            lastBackupAt = mountedDriveLastBackupAt,
                            onBackupNow = { rec ->
                                // Only drives carrying a marker can be backed up.
                                val found = (rec.markerResult as? DriveMarkerResult.Found)
                                if (found != null) {
                                    // Passes both the volume uuid and the marker's driveId; the
                                    // service side starts the backup.
                                    startBackupFor(context, rec.ref.volumeUuid, found.marker.driveId)
                                }
                            },
                            onMarkDrive = { volume ->
                                scope.launch {
                                    // Set before the IO call so Home can show this drive's marking
                                    // as in progress, and any earlier failure is cleared.
                                    markRequestedFor = volume.ref.volumeUuid
                                    markFailedFor = null
                                    // A refusal is a failure too, not only a throw.
                                    val marked = runCatching {
                                        // A throw from markDrive becomes null through getOrNull.
                                        withContext(Dispatchers.IO) { markDrive(appGraph, volume.ref) }
                                    }.getOrNull()
                                    // Any result other than Marked, including null from a throw,
                                    // flags this drive as failed.
                                    if (marked !is MarkDriveResult.Marked) markFailedFor = volume.ref.volumeUuid
                                    markRequestedFor = null
                                }
                            },
                            onCancelMount = {
                                if (!cancelRequested) {
                                    // While a cancel is pending, further taps send no extra cancel
                                    // requests; the cancel effect clears the flag at the next
                                    // terminal state.
                                    cancelRequested = true
                                    startCancelFor(context)
                                }
                            },
                        )
                    }
                    BrivaRixTab.ACTIVITY -> {
                        ActivityTabScreen(
                            jobState = runState,
                            result = usbHistory,
                            volumes = volumes,
                            canCancel = !cancelRequested,
                            onCancelBackup = {
                                if (!cancelRequested) {
                                    // Shares the cancelRequested flag with Home, so a cancel
                                    // started on either tab blocks repeats on both.
                                    cancelRequested = true
                                    startCancelFor(context)
                                }
                            },
                        )
                    }
                    BrivaRixTab.RESTORE -> {
                        // Restore is per-drive: the user picks which marked drive to restore.
                        RestoreTabScreen(
                            volumes = volumes,
                            runState = runState,
                            restoreRequestedFor = restoreRequestedFor,
                            restoreFailedFor = restoreFailedFor,
                            onRestoreDrive = { rec ->
                                val found = rec.markerResult as? DriveMarkerResult.Found
                                if (found != null) {
                                    // A previously failed handshake on a different
                                    // row must not leak its Failed UI onto the one just
                                    // clicked — fresh tap, fresh slate.
                                    restoreFailedFor = null
                                    // Set just before the restore starts, so the 5 s activation
                                    // deadline covers the service startup.
                                    restoreRequestedFor = rec.ref.volumeUuid
                                    startRestoreFor(
                                        context,
                                        rec.ref.volumeUuid,
                                        found.marker.driveId,
                                    )
                                }
                            },
                        )
                    }
                    BrivaRixTab.SETTINGS -> {
                        // Receives the coroutine scope and the live permission flags, so settings
                        // actions can launch work and show current grants.
                        SettingsTabScreen(
                            appGraph = appGraph,
                            appSettings = appSettings,
                            context = context,
                            scope = scope,
                            runState = runState,
                            hasAllFilesAccess = hasAllFilesAccess,
                            batteryIgnoring = batteryIgnoring,
                            notificationsGranted = notificationsGranted,
                            usbLockScreenAssistEnabled = usbLockScreenAssistEnabled,
                            onEditFolders = { folderEditOpen = true },
                            onEditUsb = { usbEditOpen = true },
                            onResolveUsbCategoryGaps = { resolvedSelection ->
                                scope.launch {
                                    // Saved first, since mirroring writes the stored categories.
                                    appGraph.settingsStore.updateUsbCategorySelection(resolvedSelection)
                                    // Reads volumes when the coroutine runs, so it uses the list
                                    // from the latest poll pass.
                                    withContext(Dispatchers.IO) {
                                        for (v in volumes) {
                                            runCatching {
                                                // The grown category selection is applied to each
                                                // drive, with each failure contained in its own
                                                // runCatching.
                                                resolveUsbCategoryGapOnGrow(appGraph, v.ref, resolvedSelection)
                                            }
                                            runCatching { mirrorFolderSelectionToDrive(appGraph, v.ref) }
                                        }
                                    }
                                }
                            },
                            onOpenAppSettings = {
                                context.startActivity(appDetailsSettingsIntent(context))
                            },
                            onOpenBatterySettings = {
                                context.startActivity(batterySettingsIntent(context))
                            },
                            onOpenNotificationSettings = {
                                context.startActivity(notificationSettingsIntent(context))
                            },
                            onOpenAppLockSettings = { lockRequested = true },
                            onOpenAccessibilityServiceSettings = {
                                openAccessibilityServiceSettings(context)
                            },
                            onOpenLicenseSettings = { licenseRequested = true },
                            remoteSettingsBlocked = remoteSettingsBlocked,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Mirrors the current folder selection onto every volume in [volumes]. A failure on
 * one drive does not stop the others.
 */
internal suspend fun mirrorToAllDrives(graph: AppGraph, volumes: List<VolumeUiState>) {
    // Failures are dropped one drive at a time. The caller gets no signal about which drives were
    // not updated.
    withContext(Dispatchers.IO) {
        for (v in volumes) {
            runCatching { mirrorFolderSelectionToDrive(graph, v.ref) }
        }
    }
}

/**
 * Opens the system app-details page for this package, where permissions can be granted by hand.
 */
private fun appDetailsSettingsIntent(context: Context): Intent =
    Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    )

/**
 * The action and extra are the literal values of Settings.ACTION_APP_NOTIFICATION_SETTINGS and
 * Settings.EXTRA_APP_PACKAGE.
 */
private fun notificationSettingsIntent(context: Context): Intent =
    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
        .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)

/**
 * Builds the same request-ignore intent the battery gate opens, here launched from the Settings
 * tab.
 */
private fun batterySettingsIntent(context: Context): Intent =
    Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${context.packageName}"),
    )

/** The battery prompt was answered: it is not shown again. */
internal suspend fun dismissBatteryPrompt(graph: AppGraph) {
    // RootScreen sees the stored flag through appSettings, and the battery gate then stops
    // matching.
    graph.settingsStore.update { it.copy(batteryPromptDismissed = true) }
}
