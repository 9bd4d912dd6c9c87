/*
 * Lists USB process stages and end states, plus a hidden state.
 */
package com.brivarix.app.ui

enum class UsbProcessStatusKind {
    HIDDEN,
    SCANNING,
    PLANNING,
    COPYING,
    VERIFYING,
    CHECKING_EXISTING,
    CANCELLING,
    CANCELLED,
    FINISHED,
    FAILED,
}
