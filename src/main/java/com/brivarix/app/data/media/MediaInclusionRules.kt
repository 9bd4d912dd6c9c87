package com.brivarix.app.data.media

import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaType

/**
 * Single entry point for classifying whether a [MediaCandidate] is included
 * in backup scope. Applies type-aware inclusion/exclusion rules.
 *
 * Rules:
 * - [MediaType.MESSENGER_MEDIA]: included ONLY if its path is under an allowed
 *   messenger media tree (see [MessengerMediaAllowlist]). Folder selection is
 *   ignored. Generic [ExclusionRules] still apply (cache, trash, pending, etc.).
 * - All other types: included per [ExclusionRules.shouldInclude]. Paths under
 *   messenger trees are explicitly excluded for generic types.
 */
object MediaInclusionRules {

    fun shouldInclude(item: MediaCandidate, selection: FolderSelection): Boolean {
        return when (item.mediaType) {
            MediaType.MESSENGER_MEDIA -> {
                // Messenger media: bypass folder selection, but path must be on the allowlist AND not excluded
                MessengerMediaAllowlist.isUnderMessengerTree(item.srcRelPath)
                    && !ExclusionRules.isExcluded(item)
            }
            else -> {
                // Generic media: respect folder selection and exclude messenger trees
                ExclusionRules.shouldInclude(item, selection)
                    && !MessengerMediaAllowlist.isUnderMessengerTree(item.srcRelPath)
            }
        }
    }
}
