package com.brivarix.app.domain

import com.brivarix.app.data.index.schema.IndexEntryV1
import com.brivarix.app.data.index.schema.IndexV1
import com.brivarix.app.data.index.schema.JournalLine
import com.brivarix.app.data.index.schema.JournalOp
import com.brivarix.app.data.index.schema.withCounts

/**
 * Replays journal lines over a base index into a NEW [IndexV1]; it never mutates [index] or
 * [lines] and never writes anything anywhere.
 */
object JournalCompactor {

    fun compact(index: IndexV1, lines: List<JournalLine>): IndexV1 {
        // Insertion-ordered map keyed by dst, seeded from the base index so untouched entries keep
        // their position and `add` entries naturally append at the end.
        val entriesByDst = LinkedHashMap<String, IndexEntryV1>().apply {
            index.files.forEach { put(it.dst, it) }
        }

        for (line in lines) {
            // Ops other than add and alias are ignored.
            when (line.op) {
                JournalOp.ADD -> {
                    // A missing required field throws and aborts the whole compaction instead of
                    // skipping that line.
                    val src = requireNotNull(line.src)
                    val dst = requireNotNull(line.dst)
                    // An add to an existing dst replaces that entry in its original position and
                    // does not carry over its aliases.
                    entriesByDst[dst] = IndexEntryV1(
                        src = src,
                        dst = dst,
                        sha256 = requireNotNull(line.sha256),
                        size = requireNotNull(line.size),
                        mtime = requireNotNull(line.mtime),
                        takenAt = line.takenAt,
                        mime = requireNotNull(line.mime),
                        copiedAt = line.at,
                        verified = line.verified ?: false,
                        mediaType = line.mediaType ?: "PHOTO",
                    )
                }
                JournalOp.ALIAS -> {
                    val sha256 = line.sha256
                    val src = line.src
                    if (sha256 == null || src == null) continue
                    // An alias attaches to the first entry in order with a matching sha256. Lines
                    // replay in order, so an alias that comes before its add is dropped.
                    val (dst, existing) = entriesByDst.entries.firstOrNull { it.value.sha256 == sha256 }
                        ?: continue
                    val aliases = existing.aliases
                    // A repeated alias leaves the entry unchanged.
                    if (src !in aliases) {
                        entriesByDst[dst] = existing.copy(aliases = aliases + src)
                    }
                }
            }
        }

        return index.copy(files = entriesByDst.values.toList()).withCounts()
    }
}
