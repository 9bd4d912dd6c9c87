package com.brivarix.app.domain

import com.brivarix.app.data.drive.DriveFs
import java.io.IOException

/**
 * Recursively walks a drive tree through [DriveFs]. Directories vs files follow
 * [DriveFs.isDirectory]. A directory that cannot be listed is skipped, so one broken subtree
 * never aborts the whole walk.
 */
object DriveWalker {

    fun walk(fs: DriveFs, base: String, onFile: (relPath: String) -> Unit) =
        walkRec(fs, base, "", onFile)

    private fun walkRec(fs: DriveFs, base: String, rel: String, onFile: (String) -> Unit) {
        // The root call has an empty rel, so relative paths never start with a slash.
        val abs = if (rel.isEmpty()) base else "$base/$rel"
        val children = try {
            fs.list(abs)
        } catch (_: IOException) {
            // Only IOException is skipped; any other exception still aborts the walk.
            return // skip the unlistable subtree, keep walking the rest
        }
        for (name in children) {
            val childRel = if (rel.isEmpty()) name else "$rel/$name"
            // onFile gets paths relative to base. Directories themselves are never reported.
            if (fs.isDirectory("$base/$childRel")) walkRec(fs, base, childRel, onFile) else onFile(childRel)
        }
    }
}
