package com.brivarix.app.data.history

/**
 * Decision whether a run should be persisted to history: either record the
 * given [UsbExecutionInput] or skip it.
 */
public sealed interface UsbHistoryGateDecision {
    public data class Record(val input: UsbExecutionInput) : UsbHistoryGateDecision

    /**
     * Carries no input, so nothing from a skipped run reaches history.
     */
    public data object Skip : UsbHistoryGateDecision
}
