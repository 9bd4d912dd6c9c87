package com.brivarix.app.data.history

import kotlinx.serialization.Serializable

/**
 * Root of the USB history (`brivarix.usbhistory/1`).
 */
@Serializable
data class UsbHistoryV1(
    val schema: String = USB_HISTORY_SCHEMA,
    val executions: List<UsbExecutionRecordV1> = emptyList(),
    val drives: List<UsbDriveHistoryV1> = emptyList(),
    val lifetimeTotals: UsbLifetimeTotalsV1? = null,
)
