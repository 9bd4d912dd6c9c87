package com.brivarix.app.data.history

/**
 * Built by aggregateUsbActivitySevenDays, which always fills five categories.
 */
data class UsbActivitySevenDaySummary(
    /** Soma das contagens de [perCategory]. */
    val total: Int,
    val perCategory: List<UsbActivityCategoryStat>,
)
