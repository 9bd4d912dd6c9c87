/*
 * Shows the current job phase from a RunState as a card of text lines, coloured by outcome. During
 * copying and checking of existing files it adds a file-count progress bar, and during copying a
 * byte total line. Finished is green only when no file failed, otherwise red. Idle renders
 * nothing, not even an empty card.
 */
package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R
import com.brivarix.app.core.model.RunState
import com.brivarix.app.ui.failReasonText
import com.brivarix.app.ui.formatBytesHuman
import com.brivarix.app.ui.theme.brivaRixAcid
import com.brivarix.app.ui.theme.brivaRixGreen
import com.brivarix.app.ui.theme.brivaRixRed
import com.brivarix.app.ui.theme.brivaRixTextSecondary

/** Полоса состояния текущего процесса; в состоянии [RunState.Idle] ничего не показывает. */
@Composable
internal fun UsbProcessStatusBar(jobState: RunState) {
    // Returning before BrivaRixCard is what keeps the idle state from leaving an empty card on
    // screen.
    if (jobState is RunState.Idle) return

    BrivaRixCard {
        // States that carry data are matched with `is` and read their counters; states without
        // data are matched by value.
        when (jobState) {
            is RunState.Scanning ->
                Text(
                    stringResource(R.string.activity_state_scanning, jobState.found),
                    style = MaterialTheme.typography.bodyMedium,
                    color = brivaRixAcid,
                )
            is RunState.Planning ->
                Text(
                    stringResource(R.string.activity_state_planning, jobState.candidates),
                    style = MaterialTheme.typography.bodyMedium,
                    color = brivaRixAcid,
                )
            is RunState.Copying -> {
                // The isBacklog flag only picks which heading string is shown; the detail line
                // below is the same in both cases.
                Text(
                    if (jobState.isBacklog) stringResource(R.string.home_status_copying_backlog)
                    else stringResource(R.string.home_status_copying),
                    style = MaterialTheme.typography.bodyMedium,
                    color = brivaRixAcid,
                )
                // Format arguments go in the order done, total, currentName, so the string
                // resource must expect them in that order.
                Text(
                    stringResource(
                        R.string.activity_state_copying,
                        jobState.done, jobState.total, jobState.currentName,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = brivaRixTextSecondary,
                )
                // Прогресс по числу файлов; объём в байтах выводится текстом ниже.
                val frac = if (jobState.total > 0) jobState.done.toFloat() / jobState.total else null
                // The bar uses file counts, not bytes. Example: done 3 of total 12 gives 0.25.
                // When total is 0, frac is null and no bar is drawn, which avoids dividing by
                // zero. If done ever exceeds total, for example 13 of 12, coerceIn caps the bar at
                // 1.0.
                if (frac != null) LinearProgressIndicator(progress = { frac.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                // The byte line appears only when bytesTotal is positive. A job whose files total
                // zero bytes therefore shows counts only.
                if (jobState.bytesTotal > 0) {
                    Text(
                        formatBytesHuman(jobState.bytesDone) + " / " + formatBytesHuman(jobState.bytesTotal),
                        style = MaterialTheme.typography.bodySmall,
                        color = brivaRixTextSecondary,
                    )
                }
            }
            is RunState.Verifying ->
                Text(
                    stringResource(R.string.activity_state_verifying, jobState.currentName, jobState.done, jobState.total),
                    style = MaterialTheme.typography.bodyMedium,
                    color = brivaRixAcid,
                )
            is RunState.CheckingExisting -> {
                // The counts shown here are checked and total, not the done and total used while
                // copying.
                Text(
                    stringResource(R.string.activity_state_checking_existing, jobState.checked, jobState.total),
                    style = MaterialTheme.typography.bodyMedium,
                    color = brivaRixAcid,
                )
                // This follows the same rule as copying: a zero total yields null and no bar, and
                // the fraction is clamped to 0..1.
                val cfrac = if (jobState.total > 0) jobState.checked.toFloat() / jobState.total else null
                if (cfrac != null) LinearProgressIndicator(progress = { cfrac.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            }
            RunState.Paused -> Text(stringResource(R.string.home_status_paused), style = MaterialTheme.typography.bodyMedium, color = brivaRixTextSecondary)
            RunState.Cancelling -> Text(stringResource(R.string.home_cancelling), style = MaterialTheme.typography.bodyMedium, color = brivaRixTextSecondary)
            // Unlike Paused and Cancelling, the cancelled state uses the smaller bodySmall style,
            // matching the other end states.
            RunState.Cancelled -> Text(stringResource(R.string.activity_state_cancelled_title), style = MaterialTheme.typography.bodySmall, color = brivaRixTextSecondary)
            is RunState.Finished ->
                Text(
                    stringResource(
                        R.string.home_status_finished_detail,
                        jobState.copied,
                        jobState.aliased,
                        jobState.failed,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (jobState.failed == 0) brivaRixGreen else brivaRixRed,
                )
            is RunState.Failed ->
                Text(
                    failReasonText(jobState.reason),
                    style = MaterialTheme.typography.bodySmall,
                    color = brivaRixRed,
                )
            // This branch is never reached because of the early return above; it gives Idle an
            // explicit empty case.
            RunState.Idle -> {}
        }
    }
}
