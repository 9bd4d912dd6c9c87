/*
 * Names the outcome stored as the status of each USB execution record.
 */
package com.brivarix.app.data.history

public enum class UsbExecutionStatus {
    FINISHED,
    FAILED,
    CANCELLED,
}
