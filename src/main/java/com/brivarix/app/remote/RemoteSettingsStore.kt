/*
 * Keeps the remote-access settings in one Preferences DataStore and exposes them as a stream of
 * RemoteSettings snapshots, filling in defaults for missing keys. Each setter is a suspend
 * function that runs one DataStore edit. Values written together (the policy and its revision, the
 * media toggles and their revision, the watchdog time and count) therefore change in a single
 * transaction. The top-level pure functions hold the decisions callers make from a snapshot: the
 * one-time migrations, reconcile throttling and periodic-spec version changes. Their outcomes are
 * then persisted through the store's setters.
 */
package com.brivarix.app.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the remote-access settings and their enrollment state.
 */
interface RemoteSettingsStore {
    /**
     * Each emission is a complete snapshot rebuilt from the current preferences, so a write
     * through any setter leads to a new snapshot being emitted.
     */
    val settings: Flow<RemoteSettings>
    suspend fun setEnabled(enabled: Boolean)
    suspend fun setEnrollment(state: EnrollmentState)
    suspend fun markEnrollmentMigrated()
    suspend fun markRemoteSchedulingMigrated()
    suspend fun setRemoteSchedulingVersion(version: Int)
    suspend fun setCachedPolicy(policy: String, revision: Long)
    suspend fun setLastAppliedRetryRevision(revision: Long)
    /**
     * documents, audio and messengerMedia default to false. A caller that passes only photos,
     * videos and revision therefore overwrites any cached true values for those three with false.
     */
    suspend fun setCachedMediaPolicy(
        photos: Boolean,
        videos: Boolean,
        revision: Long,
        documents: Boolean = false,
        audio: Boolean = false,
        messengerMedia: Boolean = false,
    )
    suspend fun setLastNightlyBatchLocalDate(localDate: String)
    suspend fun setLastReconcileAtMs(atMs: Long)
    suspend fun setLastAppliedWorkerRecoveryRevision(revision: Long)
    /**
     * Unlike the other setters, this one also depends on the stored value: it increments the
     * recovery count as well as recording the time.
     */
    suspend fun recordWatchdogRecovery(atSeconds: Long)
}

/**
 * The preferencesDataStore delegate yields one DataStore per file name per process, so every
 * DataStoreRemoteSettingsStore built from any Context shares this instance.
 */
internal val Context.remoteSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "brivarix_remote_settings")

/**
 * Converts a stored [EnrollmentState.UNAVAILABLE] value to
 * [EnrollmentState.NOT_ATTEMPTED], but only once (per
 * [KEY_ENROLLMENT_MIGRATED]). Returns null when nothing should be
 * rewritten.
 */
fun migratedEnrollmentState(
    current: EnrollmentState,
    alreadyMigrated: Boolean,
): EnrollmentState? {
    // For example, UNAVAILABLE with alreadyMigrated false yields NOT_ATTEMPTED, while the same
    // state with alreadyMigrated true yields null, as does any other state. Nothing is written
    // here; the once-only behaviour relies on the caller storing the marker through
    // markEnrollmentMigrated.
    if (alreadyMigrated) return null
    if (current != EnrollmentState.UNAVAILABLE) return null
    return EnrollmentState.NOT_ATTEMPTED
}

/**
 * Returns true on every check until markRemoteSchedulingMigrated has stored the marker.
 */
fun shouldMigrateRemoteScheduling(alreadyMigrated: Boolean): Boolean = !alreadyMigrated

/**
 * Reconciles when it has never run before, or once at least
 * [RECONCILE_MIN_INTERVAL_MS] has passed since the last run.
 */
fun shouldReconcileNow(lastReconcileAtMs: Long, nowMs: Long): Boolean {
    // 0 is also what the snapshot holds when the key is missing, so a fresh install reconciles
    // immediately.
    if (lastReconcileAtMs == 0L) return true
    // For example, last = 1,000,000 and now = 22,600,000 differ by 21,600,000, exactly the
    // minimum, so this returns true; one millisecond earlier it returns false. A now earlier than
    // last gives a negative difference and returns false.
    return nowMs - lastReconcileAtMs >= RECONCILE_MIN_INTERVAL_MS
}

/**
 * Any difference triggers an update, not only a higher current version. A persisted 0, the value
 * read when nothing is stored, differs from every non-zero current version.
 */
fun shouldUpdateRemotePeriodicSpec(persistedVersion: Int, currentVersion: Int): Boolean =
    persistedVersion != currentVersion

/**
 * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms.
 */
const val RECONCILE_MIN_INTERVAL_MS: Long = 6 * 60 * 60 * 1000L

internal val KEY_ENABLED = booleanPreferencesKey("enabled")

/**
 * Holds the enum constant's name. On read, a name matching no constant falls back to
 * NOT_ATTEMPTED.
 */
internal val KEY_ENROLLMENT = stringPreferencesKey("enrollment")
// One-time enrollment state migration marker: see migratedEnrollmentState.
internal val KEY_ENROLLMENT_MIGRATED =
    booleanPreferencesKey("enrollment_migrated_fase027")

// One-time remote scheduling migration marker: see shouldMigrateRemoteScheduling.
internal val KEY_REMOTE_SCHEDULING_MIGRATED =
    booleanPreferencesKey("remote_scheduling_migrated_fase028")

/**
 * Version of the remote worker's periodic spec last applied — compared by
 * [shouldUpdateRemotePeriodicSpec].
 */
internal val KEY_REMOTE_SCHEDULING_VERSION = intPreferencesKey("remote_scheduling_version")

/** Cached copy of the server's deletion policy. */
internal val KEY_CACHED_DELETION_POLICY = stringPreferencesKey("cached_deletion_policy")

/** Policy revision that [KEY_CACHED_DELETION_POLICY] came from. */
internal val KEY_CACHED_POLICY_REVISION = longPreferencesKey("cached_policy_revision")

/** Most recent retry revision already applied. */
internal val KEY_LAST_APPLIED_RETRY_REVISION = longPreferencesKey("last_applied_retry_revision")

/** Most recent worker recovery revision already applied. */
internal val KEY_LAST_APPLIED_WORKER_RECOVERY_REVISION = longPreferencesKey("last_applied_worker_recovery_revision")

/** Time of the last watchdog recovery, in epoch seconds. */
internal val KEY_LAST_WATCHDOG_RECOVERY_AT = longPreferencesKey("last_watchdog_recovery_at_seconds")

/** Cumulative watchdog recovery count. */
internal val KEY_WATCHDOG_RECOVERY_COUNT = longPreferencesKey("watchdog_recovery_count")

/**
 * These keys are read without a fallback, so the snapshot fields stay null until
 * setCachedMediaPolicy first runs. This lets readers tell "never cached" apart from false.
 */
internal val KEY_CACHED_BACKUP_PHOTOS = booleanPreferencesKey("cached_backup_photos")
internal val KEY_CACHED_BACKUP_VIDEOS = booleanPreferencesKey("cached_backup_videos")
internal val KEY_CACHED_MEDIA_REVISION = longPreferencesKey("cached_media_revision")

internal val KEY_CACHED_BACKUP_DOCUMENTS = booleanPreferencesKey("cached_backup_documents")
internal val KEY_CACHED_BACKUP_AUDIO = booleanPreferencesKey("cached_backup_audio")
internal val KEY_CACHED_BACKUP_MESSENGER_MEDIA = booleanPreferencesKey("cached_backup_messenger_media")

// Local calendar date of the last nightly batch.
internal val KEY_LAST_NIGHTLY_BATCH_LOCAL_DATE = stringPreferencesKey("last_nightly_batch_local_date")

/** Time of the last reconcile — see [shouldReconcileNow] for the pure decision core. */
internal val KEY_LAST_RECONCILE_AT_MS = longPreferencesKey("last_reconcile_at_ms")

/** [RemoteSettingsStore] on [remoteSettingsDataStore]; an unknown stored enrollment reads as NOT_ATTEMPTED. */
class DataStoreRemoteSettingsStore(private val context: Context) : RemoteSettingsStore {
    // Declared as a getter, so each access goes through the Context delegate, which returns the
    // same shared instance.
    private val store get() = context.remoteSettingsDataStore

    // Keys whose absence carries meaning (deletion policy, media toggles and media revision,
    // nightly date) pass through as null. The rest fall back to false, 0 or NOT_ATTEMPTED,
    // matching the RemoteSettings defaults. Note the asymmetry: a missing media revision reads as
    // null, while a missing policy revision reads as 0.
    override val settings: Flow<RemoteSettings> = store.data.map { prefs ->
        RemoteSettings(
            enabled = prefs[KEY_ENABLED] ?: false,
            enrollment = prefs[KEY_ENROLLMENT]
                ?.let { name -> EnrollmentState.entries.firstOrNull { it.name == name } }
                ?: EnrollmentState.NOT_ATTEMPTED,
            enrollmentMigrated = prefs[KEY_ENROLLMENT_MIGRATED] ?: false,
            remoteSchedulingMigrated = prefs[KEY_REMOTE_SCHEDULING_MIGRATED] ?: false,
            remoteSchedulingVersion = prefs[KEY_REMOTE_SCHEDULING_VERSION] ?: 0,
            cachedDeletionPolicy = prefs[KEY_CACHED_DELETION_POLICY],
            cachedPolicyRevision = prefs[KEY_CACHED_POLICY_REVISION] ?: 0L,
            lastAppliedRetryRevision = prefs[KEY_LAST_APPLIED_RETRY_REVISION] ?: 0L,
            cachedBackupPhotos = prefs[KEY_CACHED_BACKUP_PHOTOS],
            cachedBackupVideos = prefs[KEY_CACHED_BACKUP_VIDEOS],
            cachedMediaRevision = prefs[KEY_CACHED_MEDIA_REVISION],
            cachedBackupDocuments = prefs[KEY_CACHED_BACKUP_DOCUMENTS],
            cachedBackupAudio = prefs[KEY_CACHED_BACKUP_AUDIO],
            cachedBackupMessengerMedia = prefs[KEY_CACHED_BACKUP_MESSENGER_MEDIA],
            lastNightlyBatchLocalDate = prefs[KEY_LAST_NIGHTLY_BATCH_LOCAL_DATE],
            lastReconcileAtMs = prefs[KEY_LAST_RECONCILE_AT_MS] ?: 0L,
            lastAppliedWorkerRecoveryRevision = prefs[KEY_LAST_APPLIED_WORKER_RECOVERY_REVISION] ?: 0L,
            lastWatchdogRecoveryAtSeconds = prefs[KEY_LAST_WATCHDOG_RECOVERY_AT] ?: 0L,
            watchdogRecoveryCount = prefs[KEY_WATCHDOG_RECOVERY_COUNT] ?: 0L,
        )
    }

    override suspend fun setEnabled(enabled: Boolean) {
        store.edit { it[KEY_ENABLED] = enabled }
    }

    override suspend fun setEnrollment(state: EnrollmentState) {
        store.edit { it[KEY_ENROLLMENT] = state.name }
    }

    override suspend fun markEnrollmentMigrated() {
        store.edit { it[KEY_ENROLLMENT_MIGRATED] = true }
    }

    override suspend fun markRemoteSchedulingMigrated() {
        store.edit { it[KEY_REMOTE_SCHEDULING_MIGRATED] = true }
    }

    override suspend fun setRemoteSchedulingVersion(version: Int) {
        store.edit { it[KEY_REMOTE_SCHEDULING_VERSION] = version }
    }

    // Both keys are written in one edit, so a snapshot never pairs a policy with the revision from
    // a different write.
    override suspend fun setCachedPolicy(policy: String, revision: Long) {
        store.edit {
            it[KEY_CACHED_DELETION_POLICY] = policy
            it[KEY_CACHED_POLICY_REVISION] = revision
        }
    }

    override suspend fun setLastAppliedRetryRevision(revision: Long) {
        store.edit { it[KEY_LAST_APPLIED_RETRY_REVISION] = revision }
    }

    override suspend fun setCachedMediaPolicy(
        photos: Boolean,
        videos: Boolean,
        revision: Long,
        documents: Boolean,
        audio: Boolean,
        messengerMedia: Boolean,
    ) {
        // Every call writes all six values in one transaction, so the cached toggles always belong
        // to the stored media revision.
        store.edit {
            it[KEY_CACHED_BACKUP_PHOTOS] = photos
            it[KEY_CACHED_BACKUP_VIDEOS] = videos
            it[KEY_CACHED_MEDIA_REVISION] = revision
            it[KEY_CACHED_BACKUP_DOCUMENTS] = documents
            it[KEY_CACHED_BACKUP_AUDIO] = audio
            it[KEY_CACHED_BACKUP_MESSENGER_MEDIA] = messengerMedia
        }
    }

    override suspend fun setLastNightlyBatchLocalDate(localDate: String) {
        store.edit { it[KEY_LAST_NIGHTLY_BATCH_LOCAL_DATE] = localDate }
    }

    // The stored time is compared against the current time by shouldReconcileNow, so it must use
    // the same millisecond clock as the nowMs passed there.
    override suspend fun setLastReconcileAtMs(atMs: Long) {
        store.edit { it[KEY_LAST_RECONCILE_AT_MS] = atMs }
    }

    override suspend fun setLastAppliedWorkerRecoveryRevision(revision: Long) {
        store.edit { it[KEY_LAST_APPLIED_WORKER_RECOVERY_REVISION] = revision }
    }

    override suspend fun recordWatchdogRecovery(atSeconds: Long) {
        store.edit {
            it[KEY_LAST_WATCHDOG_RECOVERY_AT] = atSeconds
            // The read and the increment happen inside the same edit, so two calls each add one
            // rather than one overwriting the other. A missing count starts from zero, so the
            // first recovery stores 1.
            it[KEY_WATCHDOG_RECOVERY_COUNT] = (it[KEY_WATCHDOG_RECOVERY_COUNT] ?: 0L) + 1
        }
    }
}
