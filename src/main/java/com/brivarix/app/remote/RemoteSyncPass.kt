package com.brivarix.app.remote

import android.content.Context
import android.os.Environment
import androidx.work.ListenableWorker
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.data.media.MediaStoreAudioScanner
import com.brivarix.app.data.media.MediaStoreDocumentScanner
import com.brivarix.app.data.media.MediaStoreOpener
import com.brivarix.app.data.media.MediaStoreScanner
import com.brivarix.app.data.media.MediaStoreVideoScanner
import com.brivarix.app.data.media.MessengerMediaScanner
import com.brivarix.app.data.media.scanEnabledUsbCategories
import com.brivarix.app.data.settings.DataStoreSettingsStore
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first

/** States an upload no longer works on. */
private val TERMINAL_STATES = setOf(RemoteItemState.STORED.name, RemoteItemState.FAILED_PERMANENT.name, RemoteItemState.SUPPRESSED.name)

private fun nowIso(): String = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/** A type is scanned while the server's media policy takes it. */
fun isEligibleForScan(type: MediaType, policy: MediaPolicy): Boolean = policy.allows(type)

/** The daytime lane sends photos; the other types wait for the nightly batch. */
fun isEligibleForNormalUpload(entry: RemoteQueueEntry, policy: MediaPolicy): Boolean =
    parsedMediaType(entry) == MediaType.PHOTO && policy.allows(MediaType.PHOTO)

/** The nightly batch runs while the server takes any type besides photos. */
internal fun nightlyBatchActive(policy: MediaPolicy): Boolean =
    MediaType.entries.any { it != MediaType.PHOTO && policy.allows(it) }

/**
 * The media policy of a run: the fresh ping's (then cached), else the cached one, else none.
 */
internal fun resolveMediaPolicy(freshPing: PingResult?, settings: RemoteSettings): MediaPolicy? {
    freshPing?.media?.let {
        return MediaPolicy(it.photos, it.videos, it.documents, it.audio, it.messengerMedia, it.revision)
    }
    val revision = settings.cachedMediaRevision ?: return null
    return MediaPolicy(
        settings.cachedBackupPhotos ?: false,
        settings.cachedBackupVideos ?: false,
        settings.cachedBackupDocuments ?: false,
        settings.cachedBackupAudio ?: false,
        settings.cachedBackupMessengerMedia ?: false,
        revision,
    )
}

/**
 * Admits a remote run: enabled, a readable credential, a ping the gates accept and a media policy.
 * Every stop publishes its [RemoteRunStatus].
 */
suspend fun prepareRemoteRun(context: Context): RemoteRunPreparation {
    val store = DataStoreRemoteSettingsStore(context)
    val settings = store.settings.first()
    if (!settings.enabled) {
        RemoteStatus.publish(RemoteRunStatus.Disabled)
        return RemoteRunPreparation.Stop(ListenableWorker.Result.success())
    }
    val credential = try {
        AndroidRemoteCredentialStore(context).load()
    } catch (e: Exception) {
        RemoteBlackBox.logThrowable(RemoteBlackBox.EVENTS, "credential_unreadable", e)
        RemoteStatus.publish(RemoteRunStatus.CredentialUnreadable)
        return RemoteRunPreparation.Stop(ListenableWorker.Result.failure())
    }
    if (credential == null) {
        RemoteStatus.publish(RemoteRunStatus.NotConfigured)
        return RemoteRunPreparation.Stop(ListenableWorker.Result.success())
    }
    val gateway = HttpRemoteGateway()
    var pingFailure: RemoteFailReason? = null
    val ping = try {
        gateway.ping(credential)
    } catch (e: RemoteApiException) {
        pingFailure = e.reason
        null
    }
    when (val admission = resolveRemoteAdmission(ping, pingFailure, settings)) {
        is RemoteRunAdmission.Blocked -> {
            RemoteStatus.publish(admission.status)
            if (admission.markRevoked) store.setEnrollment(EnrollmentState.REVOKED)
            return RemoteRunPreparation.Stop(ListenableWorker.Result.success())
        }
        RemoteRunAdmission.Paused -> return RemoteRunPreparation.Stop(ListenableWorker.Result.success())
        is RemoteRunAdmission.Proceed ->
            if (admission.persistFreshPolicy) store.setCachedPolicy(admission.policy, admission.policyRevision)
    }
    val mediaPolicy = resolveMediaPolicy(ping, settings)
    if (mediaPolicy == null) {
        RemoteStatus.publish(RemoteRunStatus.MediaPolicyBlocked(PolicyGateBlockReason.NO_CACHE_AVAILABLE))
        return RemoteRunPreparation.Stop(ListenableWorker.Result.success())
    }
    ping?.media?.let {
        store.setCachedMediaPolicy(it.photos, it.videos, it.revision, it.documents, it.audio, it.messengerMedia)
    }
    reconcileRemoteScheduling(
        WorkManagerRemoteWorkScheduler(context),
        DesiredRemoteWork(normalUploadsEnabled = true, nightlyBatchActive = nightlyBatchActive(mediaPolicy)),
    )
    return RemoteRunPreparation.Ready(credential, gateway, ping, settings, mediaPolicy)
}

/**
 * One pass over the remote queue: re-queue failures when the server asks, scan and plan what the
 * policy takes, reconcile when due, then upload the entries this lane sends, with checkpoints.
 */
suspend fun processRemoteQueue(
    context: Context,
    ready: RemoteRunPreparation.Ready,
    isStopped: () -> Boolean,
    isEligibleForScan: (MediaType, MediaPolicy) -> Boolean,
    isEligibleForNormalUpload: (RemoteQueueEntry, MediaPolicy) -> Boolean,
): ListenableWorker.Result {
    val store = DataStoreRemoteSettingsStore(context)
    val queueStore = RemoteQueueStore(File(context.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME))
    val checkpoints = RemoteCheckpointStore(File(context.filesDir, RemoteSyncWorker.CHECKPOINT_FILE_NAME))
    val policy = ready.mediaPolicy
    val root = Environment.getExternalStorageDirectory()
    try {
        var queue = queueStore.load()

        val retryRevision = ready.freshPing?.retryRevision ?: 0L
        if (retryRevision > ready.settings.lastAppliedRetryRevision) {
            queue = queue.map {
                if (it.state == RemoteItemState.FAILED_PERMANENT.name || it.state == RemoteItemState.FAILED_TRANSIENT.name) {
                    it.copy(state = RemoteItemState.QUEUED.name, errorCode = null, errorMessage = null, attempts = 0, retryCount = 0, updatedAt = nowIso())
                } else it
            }
            queueStore.save(queue)
            store.setLastAppliedRetryRevision(retryRevision)
        }

        val resolver = context.contentResolver
        val candidates = scanEnabledUsbCategories(
            UsbCategorySelection(
                photos = isEligibleForScan(MediaType.PHOTO, policy),
                videos = isEligibleForScan(MediaType.VIDEO, policy),
                documents = isEligibleForScan(MediaType.DOCUMENT, policy),
                audio = isEligibleForScan(MediaType.AUDIO, policy),
                messengerMedia = isEligibleForScan(MediaType.MESSENGER_MEDIA, policy),
                chosen = true,
            ),
            { MediaStoreScanner(resolver).scan() },
            { MediaStoreVideoScanner(resolver).scan() },
            { MediaStoreDocumentScanner(resolver).scan() },
            { MediaStoreAudioScanner(resolver).scan() },
            { MessengerMediaScanner().scan() },
        )
        val selection = DataStoreSettingsStore(context).settings.first().folderSelection
        val limits = ready.freshPing?.limits
        val planned = RemoteUploadPlanner.plan(candidates, selection, queue, MediaStoreOpener(resolver)).filter {
            RemotePathValidation.isValidRelativePath(it.src) &&
                RemotePathValidation.isValidSha256(it.sha256) &&
                (limits == null || (RemotePathValidation.isAllowedMime(it.mime, limits.allowedMimes) && RemotePathValidation.isValidSize(it.size, limits.maxFileBytes)))
        }
        queue = mergeRemoteCheckpoints(queueStore.enqueueAllIfAbsent(planned), checkpoints.load())

        if (shouldReconcileNow(ready.settings.lastReconcileAtMs, System.currentTimeMillis())) {
            val outcome = reconcileQueue(ready.credential, queue) { File(root, it.src).exists() }
            queue = outcome.entries
            queueStore.save(queue)
            if (outcome.succeeded) store.setLastReconcileAtMs(System.currentTimeMillis())
        }

        val toSend = queue.filter { it.state !in TERMINAL_STATES && isEligibleForNormalUpload(it, policy) }
        var done = 0
        RemoteStatus.publish(RemoteRunStatus.Running(0, toSend.size))
        val sent = RemoteUploadRunner(ready.gateway, HttpDriveUploadGateway(), AndroidRemoteSource(resolver), ready.credential).run(
            toSend,
            isStopped,
            onCheckpoint = { checkpoints.upsert(it); queueStore.upsert(it) },
            onItemUpdated = {
                queueStore.upsert(it)
                if (it.state in TERMINAL_STATES) RemoteStatus.publish(RemoteRunStatus.Running(++done, toSend.size))
            },
        )
        checkpoints.removeAll(sent.filter { it.state in TERMINAL_STATES }.map { it.sha256 })

        val finalQueue = queueStore.load()
        RemoteStatus.publish(
            RemoteRunStatus.Finished(
                stored = finalQueue.count { it.state == RemoteItemState.STORED.name },
                failed = finalQueue.count { it.state == RemoteItemState.FAILED_PERMANENT.name },
                pending = finalQueue.count { it.state !in TERMINAL_STATES },
            ),
        )
        return if (isStopped()) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
    } catch (e: IllegalStateException) {
        RemoteBlackBox.logThrowable(RemoteBlackBox.EVENTS, "queue_corrupted", e)
        RemoteStatus.publish(RemoteRunStatus.QueueCorrupted(e.message ?: "fila ilegível"))
        return ListenableWorker.Result.failure()
    }
}

/** Asks the server about every uploaded entry, [RECONCILE_MAX_BATCH_SIZE] ids at a time. */
private fun reconcileQueue(
    credential: RemoteCredential,
    queue: List<RemoteQueueEntry>,
    localOriginalStillExists: (RemoteQueueEntry) -> Boolean,
): ReconcileOutcome {
    val gateway = HttpRemoteReconcileGateway()
    var entries = queue
    var succeeded = true
    queue.filter { it.state == RemoteItemState.STORED.name || it.state == RemoteItemState.SUPPRESSED.name }.mapNotNull { it.uploadId }
        .chunked(RECONCILE_MAX_BATCH_SIZE)
        .forEach { ids ->
            try {
                entries = applyReconcileActions(entries, gateway.reconcile(credential, ids).actions, localOriginalStillExists, ::nowIso)
            } catch (e: RemoteApiException) {
                RemoteBlackBox.logThrowable(RemoteBlackBox.EVENTS, "reconcile_fail", e)
                succeeded = false
            }
        }
    return ReconcileOutcome(entries, succeeded)
}
