package com.brivarix.app.data.history

/**
 * Resumo agregado do histórico USB: mídias conhecidas, total de execuções e volume
 * vitalício.
 */
data class UsbHistorySummary(
    val knownDrives: Int,
    val totalExecutions: Long,
    val filesCopiedAllTime: Long,
    val bytesWrittenAllTime: Long,
)

/**
 * Usa `lifetimeTotals` quando presente; cai em [deriveLifetimeTotalsFromExecutions]
 * para stores que ainda não têm os totais gravados.
 */
fun summarizeUsbHistory(history: UsbHistoryV1): UsbHistorySummary {
    /**
     * For stores without lifetimeTotals, the derived numbers cover at most the 200 retained
     * executions. knownDrives counts drive entries, which merges never delete.
     */
    val totals = history.lifetimeTotals ?: deriveLifetimeTotalsFromExecutions(history.executions)
    return UsbHistorySummary(
        knownDrives = history.drives.size,
        totalExecutions = totals.executionCount,
        filesCopiedAllTime = totals.filesCopiedAllTime,
        bytesWrittenAllTime = totals.bytesWrittenAllTime,
    )
}
