/*
 * Raises the refreshing flag for one refresh call; finally clears it even when the call throws.
 */
package com.brivarix.app.ui

import androidx.compose.runtime.MutableState

suspend fun runManualRefresh(
    refreshOnce: suspend () -> Unit,
    isRefreshing: MutableState<Boolean>,
) {
    isRefreshing.value = true
    try {
        refreshOnce()
    } finally {
        isRefreshing.value = false
    }
}
