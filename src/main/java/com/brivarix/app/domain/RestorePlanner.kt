/*
 * Turns an index into a RestorePlan by checking each photo's source path and aliases on the device
 * through DeviceFileChecker. Only photo entries are grouped and planned; the rest are just
 * counted. Each check yields an ORIGINAL item, FALLBACK items or a protected count. Bytes are
 * summed per planned item, so an entry planned twice counts twice.
 */
package com.brivarix.app.domain

import com.brivarix.app.data.index.schema.IndexEntryV1
import com.brivarix.app.data.index.schema.IndexV1
import java.io.FileNotFoundException

/**
 * Plans a full restore from the index. For a destination whose original path is gone, the best
 * surviving source is chosen (most recently copied) and every other version becomes a fallback copy.
 * Grouping sources in insertion order keeps the plan deterministic.
 */
object RestorePlanner {
    @Throws(FileNotFoundException::class)
    fun plan(
        index: IndexV1,
        checker: DeviceFileChecker,
    ): RestorePlan {
        val items = mutableListOf<RestoreItem>()
        // The match on "PHOTO" is exact and case-sensitive.
        val (photos, others) = index.files.partition { it.mediaType == "PHOTO" }
        var alreadyPresent = 0
        var missingCount = 0
        var fallbackPlanned = 0
        var totalBytes = 0L

        // groupBy keeps keys in order of first appearance and never yields an empty list, so
        // first() below always has an element.
        for ((src, versions) in photos.groupBy { it.src }) {
            // The sort is stable, so ties in copiedAt keep index order.
            val byRecency = versions.sortedByDescending { it.copiedAt }
            val best = byRecency.first()
            when (val status = checker.statusOf(src)) {
                is DevicePathStatus.Present -> {
                    // If the device file matches any version's hash, it counts as protected. Only
                    // versions with a different hash become fallbacks.
                    val intactSha = versions.firstOrNull { it.sha256 == status.actualSha256 }
                    if (intactSha != null) {
                        alreadyPresent += 1
                        for (v in byRecency) if (v.sha256 != intactSha.sha256) items.add(RestoreItem(v, src, RestoreDestination.FALLBACK))
                    } else {
                        // A present file that matches no version is never overwritten, so every
                        // version, newest first, goes to fallback as one conflict.
                        fallbackPlanned += 1
                        for (v in byRecency) items.add(RestoreItem(v, src, RestoreDestination.FALLBACK))
                    }
                }
                DevicePathStatus.Missing -> {
                    missingCount += 1
                    // For example, with versions copied at 5 and 9 and the source missing, the 9
                    // version gets ORIGINAL and the 5 version gets FALLBACK.
                    items.add(RestoreItem(best, src, RestoreDestination.ORIGINAL))
                    for (v in byRecency.drop(1)) items.add(RestoreItem(v, src, RestoreDestination.FALLBACK))
                }
            }
            // Aliases: every recorded source path is a potential destination (dedup sources).
            for (v in versions) {
                // Aliases are checked per version, so an alias listed by two versions is counted
                // and planned once for each.
                for (alias in v.aliases) {
                    when (val aliasStatus = checker.statusOf(alias)) {
                        is DevicePathStatus.Present -> {
                            if (aliasStatus.actualSha256 == v.sha256) {
                                alreadyPresent += 1
                            } else {
                                fallbackPlanned += 1
                                items.add(RestoreItem(v, alias, RestoreDestination.FALLBACK))
                            }
                        }
                        DevicePathStatus.Missing -> {
                            missingCount += 1
                            items.add(RestoreItem(v, alias, RestoreDestination.ORIGINAL))
                        }
                    }
                }
            }
        }

        for (item in items) totalBytes += item.entry.size
        return RestorePlan(
            toRestore = items,
            protectedCount = alreadyPresent,
            missingCount = missingCount,
            conflictCount = fallbackPlanned,
            totalBytesToRestore = totalBytes,
            skippedNonPhotoCount = others.size,
        )
    }
}
