/*
 * Three access outcomes that MediaAccessEvaluator derives from granted media permissions.
 */
package com.brivarix.app.core.model

sealed interface MediaAccessState {
    data object FullAccess : MediaAccessState
    /**
     * The evaluator returns this only on SDK 34 or higher, when READ_MEDIA_VISUAL_USER_SELECTED is
     * granted without the full grant.
     */
    data object PartialAccess : MediaAccessState
    data object Denied : MediaAccessState
}
