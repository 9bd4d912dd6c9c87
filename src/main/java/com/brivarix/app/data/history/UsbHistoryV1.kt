package com.brivarix.app.data.history

import kotlinx.serialization.Serializable

/**
 * Root of the USB history (`brivarix.usbhistory/1`).
 */
@Serializable
data class UsbHistoryV1(
    val schema: String = "brivarix.usbhistory/1",
    val executions: List<UsbExecutionRecordV1> = emptyList(),
    val drives: List<UsbDriveHistoryV1> = emptyList(),
    val lifetimeTotals: UsbLifetimeTotalsV1? = null,
)
