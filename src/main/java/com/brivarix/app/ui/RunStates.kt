package com.brivarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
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

/** The reason a job failed, as the failure notification words it. */
@Composable
fun failReasonText(reason: FailReason): String = when (reason) {
    FailReason.DriveDisconnected -> stringResource(R.string.notify_failure_drive_disconnected)
    FailReason.DriveFull -> stringResource(R.string.notify_failure_drive_full)
    FailReason.WriteDenied -> stringResource(R.string.notify_failure_write_denied)
    FailReason.StorageAccessRevoked -> stringResource(R.string.notify_failure_storage_access_revoked)
    is FailReason.Unknown -> reason.message.ifBlank { stringResource(R.string.notify_failure_unknown) }
}
