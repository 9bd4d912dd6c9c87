/*
 * Declares three stateless singleton outcomes that a reconcile can assign to an entry.
 */
package com.brivarix.app.remote

/** A per-entry reconcile decision. */
sealed interface ReconcileAction {
    data object Present : ReconcileAction
    data object Reupload : ReconcileAction
    data object Suppressed : ReconcileAction
}
