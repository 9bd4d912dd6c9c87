/*
 * Wraps the history store load in a Result, capturing any Throwable as a failure instead of
 * throwing.
 */
package com.brivarix.app.ui

import com.brivarix.app.AppGraph
import com.brivarix.app.data.history.UsbHistoryV1

fun loadUsbHistoryResult(graph: AppGraph): Result<UsbHistoryV1> {
    return try {
        Result.success(graph.usbHistoryStore.load())
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
