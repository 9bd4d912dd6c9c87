package com.brivarix.app.core.util

import com.brivarix.app.data.drive.DriveFs
import java.io.FileNotFoundException

/**
 * Writes a JSON file atomically: an interrupted write never replaces an
 * existing file with partial bytes.
 *
 * **Write protocol** (on [DriveFs]):
 * 1. Write content to `<rel>.tmp`.
 * 2. If the real [rel] exists: delete any stale `.tmp-prev`, then rename the real
 *    file to `<rel>.tmp-prev` (keeps the previous copy as rollback).
 * 3. `rename(<rel>.tmp, <rel>)` — promote the new content.
 * 4. If it succeeded: replace the fallback slot with `<rel>.tmp-prev`.
 * 5. If the promote **failed** after step 2: try best-effort rollback
 *    `rename(<rel>.tmp-prev, <rel>)`, then fail with an `IllegalStateException`.
 *
 * **Read recovery order** ([read]): `rel` (if valid) → `rel.tmp` (only if `rel` is
 * missing, and valid) → `rel.tmp-prev` (if valid) → fallback slot (if valid) → `null`.
 */
object AtomicJson {

    /** Write [content] atomically to [rel]. */
    @Throws(FileNotFoundException::class)
    fun write(fs: DriveFs, rel: String, content: String) {
        val tmp = "$rel.tmp"
        val tmpPrev = "$rel.tmp-prev"

        // 1. write to .tmp
        fs.openOut(tmp).use { it.write(content.toByteArray(Charsets.UTF_8)) }

        // If there is an existing real file, move it aside to .tmp-prev first.
        val hadExisting = fs.exists(rel)
        if (hadExisting) {
            if (fs.exists(tmpPrev)) fs.delete(tmpPrev)
            if (!fs.rename(rel, tmpPrev)) {
                throw IllegalStateException(
                    "Não foi possível preparar a cópia anterior de \"$rel\" para a promoção."
                )
            }
        }

        // 3. promote .tmp → real
        val promoted = fs.rename(tmp, rel)
        if (!promoted) {
            // Promotion failed: leave .tmp intact, try rollback of .tmp-prev.
            if (hadExisting && !fs.exists(rel) && fs.exists(tmpPrev)) {
                fs.rename(tmpPrev, rel)
            }
            throw IllegalStateException(
                "Não foi possível promover \"$tmp\" para \"$rel\"."
            )
        }

        // 4. success: refresh the fallback slot
        if (hadExisting) {
            val fallback = "$rel.bak"
            if (fs.exists(fallback)) fs.delete(fallback)
            fs.rename(tmpPrev, fallback)
        }
    }

    /**
     * Reads JSON text from [rel] with fallback recovery. Returns null
     * iff all candidates are missing or invalid.
     *
     * When `rel` is valid and `.tmp-prev` is present, its cleanup is
     * best-effort and never hides a successful read.
     */
    fun read(fs: DriveFs, rel: String, isValid: (String) -> Boolean): String? {
        val tmp = "$rel.tmp"
        val tmpPrev = "$rel.tmp-prev"
        val fallback = "$rel.bak"

        val hasPrimary = fs.exists(rel)
        val hasTmp = fs.exists(tmp)
        val hasPrev = fs.exists(tmpPrev)
        val hasFallback = fs.exists(fallback)

        // 1. Primary trustworthy?
        if (hasPrimary) {
            val text = readText(fs, rel)
            if (isValid(text)) {
                if (hasTmp) fs.delete(tmp)
                if (hasPrev) runCatching { fs.delete(tmpPrev) }
                return text
            }
            // Primary present but invalid — fall through to artefact recovery.
        } else if (hasTmp) {
            // No primary (crash mid-promote): accept a valid .tmp.
            val text = readText(fs, tmp)
            if (isValid(text)) return text
        }

        // 2. .tmp-prev fallback
        if (hasPrev) {
            val text = readText(fs, tmpPrev)
            if (isValid(text)) return text
        }

        // 3. fallback slot
        if (hasFallback) {
            val text = readText(fs, fallback)
            if (isValid(text)) return text
        }

        return null
    }

    private fun readText(fs: DriveFs, rel: String): String =
        fs.openIn(rel).use { String(it.readBytes(), Charsets.UTF_8) }
}
