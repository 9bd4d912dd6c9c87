/*
 * One payment record; amountBrl may be null and createdAt is an unparsed string.
 */
package com.brivarix.app.license

data class PaymentHistoryItem(
    val amountBrl: Double?,
    val months: Int,
    val status: String,
    val reason: String?,
    val createdAt: String,
)
