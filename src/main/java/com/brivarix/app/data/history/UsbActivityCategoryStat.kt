/*
 * Pairs one media category with its count of copied items.
 */
package com.brivarix.app.data.history

import com.brivarix.app.core.model.MediaType

data class UsbActivityCategoryStat(
    val category: MediaType,
    val count: Int,
)
