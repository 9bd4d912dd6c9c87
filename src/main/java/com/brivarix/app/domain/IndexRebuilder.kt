package com.brivarix.app.domain

import com.brivarix.app.core.hash.Sha256
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.data.drive.DriveFs
import com.brivarix.app.data.index.schema.IndexCountsV1
import com.brivarix.app.data.index.schema.IndexEntryV1
import com.brivarix.app.data.index.schema.IndexV1
import com.brivarix.app.data.index.schema.withCounts
import com.brivarix.app.data.media.KnownMediaExtensions
import com.brivarix.app.data.media.MessengerMediaAllowlist

/** Mime used when a path's extension is not recognized. */
private const val FALLBACK_MIME = "application/octet-stream"

private const val ROOT_FOLDER = "CHUPA CABRA"

/**
 * Rebuilds an index from a device folder's content on the drive.
 * `sha256` is the digest of each file's content and `size` its length; `src` is inferred from the
 * collision tag in `dst` (`stem~XXXXXXXX.ext`), or is `dst` itself when there is no tag.
 * `mtime` is set to `0` because it cannot be recovered from the drive tree.
 */
object IndexRebuilder {

    fun rebuild(
        fs: DriveFs,
        deviceId: String,
        folderName: String,
        appVersion: String,
        nowIso: String,
    ): IndexV1 {
        val driveRoot = "$ROOT_FOLDER/$folderName"
        val entries = mutableListOf<IndexEntryV1>()
        // When the folder is missing, the result is an index with no files.
        if (fs.isDirectory(driveRoot)) {
            DriveWalker.walk(fs, driveRoot) { relToDevice ->
                // Exclude partials, the internal mirror, and our own config file — never adopt our own artifacts.
                val fileName = relToDevice.substringAfterLast('/')
                // The partial check looks at the file name at any depth; the mirror and config
                // checks apply only at the device root.
                if (fileName.endsWith(".brivarix-part") ||
                    relToDevice.startsWith(".brivarix/") ||
                    relToDevice == ".brivarix-drive.json"
                ) return@walk

                val absolute = "$driveRoot/$relToDevice"
                // A file that cannot be opened or hashed is skipped, so one unreadable file does
                // not abort the whole rebuild.
                val sha256 = runCatching {
                    fs.openIn(absolute).use(Sha256::of)
                }.getOrNull() ?: return@walk
                val dst = relToDevice
                // Distinct tagged dst paths can produce the same src, e.g. "x~0123abcd.jpg" and
                // "x~89abcdef.jpg" both give "x.jpg".
                val src = srcFromDst(dst)
                val (mediaType, mime) = classifyRebuiltEntry(src)
                entries += IndexEntryV1(
                    src = src,
                    dst = dst,
                    sha256 = sha256,
                    size = fs.size(absolute),
                    mtime = 0L,
                    mime = mime,
                    copiedAt = nowIso,
                    verified = true,
                    mediaType = mediaType.name,
                )
            }
        }
        // Counts start at zero here and are not derived from entries in this function.
        return IndexV1(
            deviceId = deviceId,
            folderName = folderName,
            generatedAt = nowIso,
            appVersion = appVersion,
            counts = IndexCountsV1(0, 0, 0),
            files = entries,
        ).withCounts()
    }

    /**
     * `dst` -> inferred `src`: strips a trailing `~XXXXXXXX` tag (8 hex digits) from the file stem,
     * keeping the directory and extension. If `dst` doesn't match that pattern it is returned as is.
     */
    internal fun srcFromDst(dst: String): String {
        val lastSlash = dst.lastIndexOf('/')
        // dir keeps its trailing slash so it can be joined directly to the stem.
        val dir = if (lastSlash >= 0) dst.substring(0, lastSlash + 1) else ""
        val file = if (lastSlash >= 0) dst.substring(lastSlash + 1) else dst
        val lastDot = file.lastIndexOf('.')
        // Requiring lastDot > 0 makes a leading-dot name like ".nomedia" all stem with no
        // extension.
        val stem = if (lastDot > 0) file.substring(0, lastDot) else file
        val ext = if (lastDot > 0) file.substring(lastDot) else ""

        val tagSep = stem.lastIndexOf('~')
        val tagSuffix = if (tagSep >= 0) stem.substring(tagSep + 1) else ""
        // Requiring tagSep > 0 keeps a stem that is only a tag, e.g. "~0123abcd.jpg", unchanged.
        // Only lowercase hex counts, so "a/IMG~0123abcd.jpg" becomes "a/IMG.jpg" while
        // "a/IMG~0123ABCD.jpg" stays as is.
        val isCollisionTag = tagSep > 0 && tagSuffix.length == 8 && tagSuffix.all { it.isDigit() || it in 'a'..'f' }
        if (!isCollisionTag) return dst

        val origStem = stem.substring(0, tagSep)
        return "$dir$origStem$ext"
    }

    /**
     * Maps `src` to its `mediaType`/`mime`: a path under the messenger tree is `MESSENGER_MEDIA`, with
     * the mime from `KnownMediaExtensions` when the extension is recognized and `application/octet-stream`
     * otherwise. Any other path takes the `KnownMediaExtensions` classification, or
     * `DOCUMENT`/`application/octet-stream` when the extension is not recognized.
     */
    internal fun classifyRebuiltEntry(src: String): Pair<MediaType, String> =
        if (MessengerMediaAllowlist.isUnderMessengerTree(src)) {
            val known = KnownMediaExtensions.classify(src)
            // Under the messenger tree the media type is always MESSENGER_MEDIA; only the mime
            // comes from the extension.
            MediaType.MESSENGER_MEDIA to (known?.second ?: FALLBACK_MIME)
        } else {
            KnownMediaExtensions.classify(src) ?: (MediaType.DOCUMENT to FALLBACK_MIME)
        }
}
