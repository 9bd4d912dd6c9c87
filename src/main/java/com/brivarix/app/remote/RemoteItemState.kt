/*
 * Names each state an upload item can be in, including failures.
 */
package com.brivarix.app.remote

enum class RemoteItemState {
    QUEUED,
    OPENING,
    UPLOADING,
    COMPLETING,
    STORED,
    FAILED_PERMANENT,
    FAILED_TRANSIENT,
    SUPPRESSED
}
