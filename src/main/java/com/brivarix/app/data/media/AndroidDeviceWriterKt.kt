@file:JvmName("AndroidDeviceWriterKt")

package com.brivarix.app.data.media

import java.io.File

/**
 * Helper interno para [AndroidDeviceWriter] e [AndroidDeviceFileChecker]: resolve
 * [relPath] sob [root], rejeitando caminhos que escapem do armazenamento com
 * traversal (`../`).
 */
internal fun resolveContained(root: File, relPath: String): File {
    val file = File(root, relPath)
    val canonicalRoot = root.canonicalFile
    // Canonicalizing resolves ".." and symlinks, so a link pointing outside is rejected too.
    val canonicalFile = file.canonicalFile
    // The separator keeps a sibling such as root plus "2" from passing.
    if (canonicalFile != canonicalRoot &&
        !canonicalFile.path.startsWith(canonicalRoot.path + File.separator)
    ) {
        throw IllegalArgumentException("Caminho fora do armazenamento do aparelho: \"$relPath\"")
    }
    return file
}
