/*
 * Holds a policy string plus one reconcile action for each unique string key.
 */
package com.brivarix.app.remote

data class ReconcileResponse(
    val policy: String,
    val actions: Map<String, ReconcileAction>,
)
