package com.brivarix.app.domain

import com.brivarix.app.core.model.BackupPlan
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.data.index.schema.IndexEntryV1
import com.brivarix.app.data.index.schema.IndexV1
import com.brivarix.app.data.media.MediaInclusionRules
import java.time.OffsetDateTime

/** Decides which scanned files bulk-backup should copy. Pure; no Android dependencies. */
object BackupPlanner {

    /**
     * A source is planned for copy unless it matches one of these duplicate signals (checked in
     * this order):
     *  1. An index entry for the same source path with identical size and source mtime whose
     *     destination still exists on the drive → this exact file was backed up before → skip.
     *  2. An index entry listing the source path as an alias whose destination still exists → skip,
     *     but ONLY while the sizes match and the source is no newer than the entry's copy time, so
     *     a different file reusing that path is never absorbed.
     *
     * [destinationExists] gates both checks.
     */
    fun plan(
        candidates: List<MediaCandidate>,
        selection: FolderSelection,
        index: IndexV1?,
        destinationExists: DestinationExists = DestinationExists { true },
        onCheck: (checked: Int, total: Int) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): BackupPlan {
        val eligible = candidates.filter { MediaInclusionRules.shouldInclude(it, selection) }
        // The index is grouped once by source path and once by alias, so each candidate needs map
        // lookups instead of a scan. An entry with several aliases is filed under each one.
        val bySrc = index?.files?.groupBy { it.src } ?: emptyMap()
        val byAlias = HashMap<String, MutableList<IndexEntryV1>>()
        index?.files?.forEach { e -> e.aliases.forEach { a -> byAlias.getOrPut(a) { ArrayList(1) }.add(e) } }
        val toCopy = ArrayList<MediaCandidate>(eligible.size)
        var duplicatesSkipped = 0
        var bytes = 0L
        // Report the starting point unless already cancelled.
        if (!isCancelled()) onCheck(0, eligible.size)
        for ((i, c) in eligible.withIndex()) {
            if (isCancelled()) break
            // Size and mtime are compared before destinationExists, which may touch the drive. The
            // alias check runs only when no exact match was found.
            val isDup = bySrc[c.srcRelPath].orEmpty().any { e ->
                e.size == c.sizeBytes && e.mtime == c.mtimeMs && destinationExists.exists(e.dst)
            } || (byAlias[c.srcRelPath].orEmpty()).any { a ->
                aliasStillCovers(a, c) && destinationExists.exists(a.dst)
            }
            if (isDup) duplicatesSkipped++ else {
                toCopy.add(c)
                bytes += c.sizeBytes
            }
            // Progress is reported every 20 checks plus the last one. With 45 eligible files,
            // reports go 1, 21, 41, 45.
            if (i % 20 == 0 || i == eligible.lastIndex) {
                if (!isCancelled()) onCheck(i + 1, eligible.size)
            }
        }
        // After cancellation, the plan covers only the candidates checked so far.
        return BackupPlan(toCopy, duplicatesSkipped, bytes)
    }

    // Alias rule 2's gate: same size, and the source is no newer than the entry's copy time.
    private fun aliasStillCovers(entry: IndexEntryV1, candidate: MediaCandidate): Boolean {
        if (entry.size != candidate.sizeBytes) return false
        // An unparseable copiedAt means the alias never covers, so the file is copied again.
        val copiedAtMs = runCatching { OffsetDateTime.parse(entry.copiedAt).toInstant().toEpochMilli() }
            .getOrNull() ?: return false
        return candidate.mtimeMs <= copiedAtMs
    }
}
