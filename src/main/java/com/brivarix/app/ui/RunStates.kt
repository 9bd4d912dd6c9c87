package com.brivarix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivarix.app.R
import com.brivarix.app.core.model.FailReason
import com.brivarix.app.core.model.RunState

/** No job is running: the initial Idle state or a finished, cancelled or failed run. */
fun isTerminalRunState(state: RunState): Boolean =
    state is RunState.Idle || state is RunState.Finished || state is RunState.Cancelled || state is RunState.Failed

/** A job is running (Cancelling included). */
fun isActiveRunState(state: RunState): Boolean = !isTerminalRunState(state)

/** What the cancel button shows for a job. */
enum class CancelBackupButtonState { HIDDEN, ENABLED, CANCELLING }

/**
 * Hidden when no job runs; cancelling while the job drains or once a cancel was asked for
 * ([canCancel] false); otherwise the button can be tapped.
 */
fun decideCancelBackupButtonState(jobState: RunState, canCancel: Boolean): CancelBackupButtonState = when {
    isTerminalRunState(jobState) -> CancelBackupButtonState.HIDDEN
    jobState is RunState.Cancelling || !canCancel -> CancelBackupButtonState.CANCELLING
    else -> CancelBackupButtonState.ENABLED
}

/** The reason a job failed, in the words of the failure notification. */
@Composable
fun failReasonText(reason: FailReason): String = failReasonText(LocalContext.current, reason)

// The when has no else, so a new FailReason case will not compile until it gets a message here.
fun failReasonText(context: Context, reason: FailReason): String = when (reason) {
    FailReason.DriveDisconnected -> context.getString(R.string.notify_failure_drive_disconnected)
    FailReason.DriveFull -> context.getString(R.string.notify_failure_drive_full)
    FailReason.WriteDenied -> context.getString(R.string.notify_failure_write_denied)
    FailReason.StorageAccessRevoked -> context.getString(R.string.notify_failure_storage_access_revoked)
    is FailReason.Unknown -> reason.message.ifBlank { context.getString(R.string.notify_failure_unknown) }
}
