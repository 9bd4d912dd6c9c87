package com.brivarix.app.core.model

// A media item that can be tested for in-progress writes (pending) and
// trashed entries.
interface MediaExclusionSubject {
    /**
     * Always non-null, unlike MediaCandidate.absolutePath, which may be null.
     */
    val srcRelPath: String
    val isPending: Boolean
    val isTrashed: Boolean
}
