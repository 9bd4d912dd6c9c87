/*
 * Turns media candidates into upload items by applying the inclusion rules and a sensitive-CSV
 * check, skipping anything already queued with the same path, size and mtime, and hashing what
 * remains with SHA-256. countEligible applies only the inclusion rules, so its count can be higher
 * than the number of items plan returns. An unreadable candidate is dropped on its own and does
 * not fail the whole plan.
 */
package com.brivarix.app.remote

import com.brivarix.app.core.hash.Sha256
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaOpener
import com.brivarix.app.data.media.BoundedContentReader
import com.brivarix.app.data.media.MediaInclusionRules
import com.brivarix.app.data.media.SensitiveCsvGuard
import java.io.IOException

/**
 * Planning step: given candidates and the existing queue, return upload items.
 */
object RemoteUploadPlanner {
    /** How many candidates are eligible for upload (pre queue dedupe). */
    fun countEligible(
        candidates: List<MediaCandidate>,
        selection: FolderSelection,
    ): Int = candidates.count { MediaInclusionRules.shouldInclude(it, selection) }

    fun plan(
        candidates: List<MediaCandidate>,
        selection: FolderSelection,
        existingQueue: List<RemoteQueueEntry>,
        opener: MediaOpener,
    ): List<RemoteUploadItem> {
        // Several queue entries can share one source path; any one of them that matches both size
        // and mtime marks the candidate as already queued.
        val queueBySrc = existingQueue.groupBy { it.src }
        val items = mutableListOf<RemoteUploadItem>()

        for (candidate in candidates) {
            if (!MediaInclusionRules.shouldInclude(candidate, selection)) continue

            // Only the file name is checked, so "a/b/report.csv" is checked as "report.csv".
            val name = candidate.srcRelPath.substringAfterLast('/')
            if (
                SensitiveCsvGuard.isSensitiveCsv(name) {
                    BoundedContentReader.readPrefix(opener, candidate, SensitiveCsvGuard.MAX_HEADER_PREFIX_BYTES)
                }
            ) {
                continue
            }

            val existing = queueBySrc[candidate.srcRelPath]
            val dup =
                existing?.any {
                    it.size == candidate.sizeBytes && it.mtime == candidate.mtimeMs
                } == true
            if (dup) continue

            // The stream is opened once and closed by use; an IOException or SecurityException
            // skips only this candidate.
            val sha =
                try {
                    opener.open(candidate).use { Sha256.of(it) }
                } catch (_: IOException) {
                    continue
                } catch (_: SecurityException) {
                    continue
                }

            // dst is set equal to src, so the remote path keeps the local relative path, and
            // mediaType is stored under its enum name.
            items +=
                RemoteUploadItem(
                    src = candidate.srcRelPath,
                    dst = candidate.srcRelPath,
                    sha256 = sha,
                    size = candidate.sizeBytes,
                    mime = candidate.mimeType,
                    mtime = candidate.mtimeMs,
                    takenAt = candidate.takenAtMs,
                    mediaId = candidate.mediaId,
                    mediaType = candidate.mediaType.name,
                )
        }
        return items
    }
}
