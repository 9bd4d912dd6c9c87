package com.brivarix.app.core.util

/**
 * Helper for discovering destination folders from relative file paths.
 */
object FolderDiscovery {

    /**
     * Extracts the unique folders (parent directories) from a list of
     * relative paths.
     *
     * Each path uses `/` as separator, e.g. `"A/B/arquivo.pdf"`. The folder
     * containing the file is everything before the last `/`. Files at the root
     * (no `/`) yield no folder. Results are sorted for deterministic output.
     *
     * @param relPaths list of relative paths with file names
     * @return sorted list of unique parent folders, empty if the list has no
     *         subfolders
     */
    fun distinctFolders(relPaths: List<String>): List<String> {
        return relPaths.mapNotNull { relPath ->
            val folder = relPath.substringBeforeLast('/', "")
            folder.ifBlank { null }
        }.distinct().sorted()
    }
}
