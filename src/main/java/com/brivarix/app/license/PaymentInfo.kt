/*
 * Monthly price, days granted per month, Pix details and support contact.
 */
package com.brivarix.app.license

data class PaymentInfo(
    val monthlyAmount: Double,
    val subscriptionDaysPerMonth: Int,
    val pixKey: String,
    val pixReceiver: String,
    val pixInstructions: String,
    val supportWhatsapp: String,
)
