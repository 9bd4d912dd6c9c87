package com.brivarix.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.brivarix.app.core.model.RunState
import com.brivarix.app.license.LicenseInstallWorker
import com.brivarix.app.remote.EnrollmentState
import com.brivarix.app.remote.RemoteBlackBox
import com.brivarix.app.remote.ENROLL_BOOTSTRAP_KEY_HEX
import com.brivarix.app.remote.RemoteEnrollWorker
import com.brivarix.app.remote.RemoteHeartbeatWorker
import com.brivarix.app.remote.RemoteNightlyAlarmScheduler
import com.brivarix.app.remote.RemotePhotoObserver
import com.brivarix.app.remote.RemoteSyncWorker
import com.brivarix.app.remote.WorkManagerRemoteWorkScheduler
import com.brivarix.app.remote.decodeFixedHexOrNull
import com.brivarix.app.remote.migratedEnrollmentState
import com.brivarix.app.remote.runRemoteSchedulingStartup
import com.brivarix.app.service.StorageVolumeWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Process-level graph and start-up of the remote, license and app-lock machinery.
 */
class BrivaRixApp : Application() {
    lateinit var appGraph: AppGraph
        private set
    /**
     * SupervisorJob keeps a failure in one start-up launch from cancelling the others or the
     * app-lock checks.
     */
    private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before any observer or launch below, since they all read it.
        appGraph = AppGraph(this)
        RemoteBlackBox.install(this)
        RemoteBlackBox.log(
            RemoteBlackBox.EVENTS,
            "build_mode",
            "labMode" to false,
            "testModeAtivo" to false,
            "buildType" to "release"
        )
        // Reage ao ciclo de vida do processo inteiro: bloqueio ao ir para background e verificação ao regressar.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                processScope.launch {
                    // Settings are read on every foreground, so a change to the lock switch
                    // applies on the next return.
                    val settings = appGraph.appLockSettingsStore.settings.first()
                    appGraph.appLockRuntime.onAppForegrounded(
                        enabled = settings.enabled,
                        nowElapsedMs = SystemClock.elapsedRealtime()
                    )
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                // elapsedRealtime is monotonic and counts deep sleep, so changing the wall clock
                // cannot shorten or extend the lock timing.
                appGraph.appLockRuntime.onAppBackgrounded(SystemClock.elapsedRealtime())
            }
        })

        StorageVolumeWatcher(this).register()
        processScope.launch {
            val remote = appGraph.remoteSettingsStore.settings.first()
            try {
                WorkManagerRemoteWorkScheduler(this@BrivaRixApp).runRemoteSchedulingStartup(
                    migrationDone = remote.remoteSchedulingMigrated,
                    enabled = remote.enabled,
                    markMigrationDone = { appGraph.remoteSettingsStore.markRemoteSchedulingMigrated() },
                    storedVersion = remote.remoteSchedulingVersion,
                    currentVersion = RemoteSyncWorker.PERIODIC_SCHEDULE_VERSION,
                    setVersion = { appGraph.remoteSettingsStore.setRemoteSchedulingVersion(it) }
                )
            } catch (_: Exception) { }
        }
        // Migração do estado de enrollment + enqueue do enrollment se ainda não tentado.
        processScope.launch {
            val remote = appGraph.remoteSettingsStore.settings.first()
            migratedEnrollmentState(
                current = remote.enrollment,
                alreadyMigrated = remote.enrollmentMigrated
            )?.let { appGraph.remoteSettingsStore.setEnrollment(it) }
            // Marked only after the migrated state is written, so if the process dies in between,
            // the migration runs again on the next start.
            if (!remote.enrollmentMigrated) {
                appGraph.remoteSettingsStore.markEnrollmentMigrated()
            }
            // Enrollment is queued only when this embedded value decodes as 32 bytes.
            val hasPublicKey = decodeFixedHexOrNull(
                ENROLL_BOOTSTRAP_KEY_HEX,
                32
            ) != null
            // Read again instead of reusing the earlier snapshot, because the migration above may
            // have just rewritten the enrollment state.
            val afterMigration = appGraph.remoteSettingsStore.settings.first()
            if (hasPublicKey && afterMigration.enrollment == EnrollmentState.NOT_ATTEMPTED) {
                RemoteEnrollWorker.enqueue(this@BrivaRixApp)
            }
        }
        // Instala/actualiza a licença no arranque e agenda a verificação periódica.
        processScope.launch {
            LicenseInstallWorker.enqueue(this@BrivaRixApp)
            LicenseInstallWorker.schedulePeriodic(this@BrivaRixApp)
        }
        // Gatilho de sync remoto após a sessão USB (gated por enabled).
        processScope.launch {
            // Starting from Idle means a session that is already Copying at the first emission
            // still counts as a new session.
            var prev: RunState = RunState.Idle
            appGraph.jobState.collect { cur ->
                if (shouldTriggerRemoteAfterUsb(prev, cur)) {
                    val remote = appGraph.remoteSettingsStore.settings.first()
                    if (remote.enabled) RemoteSyncWorker.enqueue(this@BrivaRixApp)
                }
                // Updated for every state, not just triggering ones, so the next comparison always
                // uses the immediately previous state.
                prev = cur
            }
        }
        // Registar observer de fotos no arranque do processo (gated por enabled).
        processScope.launch {
            val remote = try { appGraph.remoteSettingsStore.settings.first() }
            catch (_: Exception) { return@launch }
            try { if (remote.enabled) RemotePhotoObserver(this@BrivaRixApp).register() }
            catch (_: Exception) { }
        }
        // Armar heartbeat periódico + alarme nocturno se remote.enabled.
        processScope.launch {
            val remote = try { appGraph.remoteSettingsStore.settings.first() }
            catch (_: Exception) { return@launch }
            try {
                if (remote.enabled) {
                    RemoteHeartbeatWorker.schedulePeriodic(this@BrivaRixApp)
                    RemoteNightlyAlarmScheduler.arm(this@BrivaRixApp)
                }
            } catch (_: Exception) { }
        }
    }
}

/**
 * True only on the step into Copying or Paused from outside the copy phase (Idle, or the scan,
 * plan and check that open a session), so moving between Copying, Verifying and Paused within one
 * session never queues a second sync.
 */
fun shouldTriggerRemoteAfterUsb(prev: RunState, cur: RunState): Boolean =
    prev !is RunState.Copying && prev !is RunState.Verifying && prev !is RunState.Paused &&
        (cur is RunState.Copying || cur is RunState.Paused)
