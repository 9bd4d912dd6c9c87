/*
 * Maps a three-state enum onto the cancel-backup control, emitting either nothing or one
 * full-width outlined button. The caller owns the state and this composable only reads it. onClick
 * is wired only in the ENABLED branch, so the move to CANCELLING has to come from whoever handles
 * the click.
 */
package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R
import com.brivarix.app.ui.CancelBackupButtonState

/**
 * "Cancel backup" action, a full-width Material3 OutlinedButton driven by [CancelBackupButtonState]:
 * - [CancelBackupButtonState.HIDDEN] renders nothing
 * - [CancelBackupButtonState.ENABLED] is clickable; a tap dispatches [onClick]
 * - [CancelBackupButtonState.CANCELLING] is disabled while the cancellation is in flight
 */
@Composable
fun CancelBackupButton(state: CancelBackupButtonState, onClick: () -> Unit) {
    // Each branch emits at most one button, so the layouts for the different states take the same
    // place in the caller's layout.
    when (state) {
        // Emitting nothing removes the button from the layout, so no space is reserved for it
        // while it is hidden.
        CancelBackupButtonState.HIDDEN -> Unit
        CancelBackupButtonState.ENABLED -> {
            // Only this branch forwards onClick, and a tap does not change the state here.
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.home_cancel_backup),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        CancelBackupButtonState.CANCELLING -> {
            // Setting enabled = false blocks taps and applies the button's disabled colours, so
            // the empty onClick lambda has no effect.
            OutlinedButton(
                onClick = {},
                enabled = false,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The Row fills the button's width so that the spinner and the label are centred
                // together as one group.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The end padding separates the spinner from the label. The indicator is given
                    // no progress value, so it spins with no end point while the cancellation
                    // runs.
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp),
                        strokeWidth = 2.dp,
                    )
                    // The label switches to the cancelling text and keeps the same labelLarge
                    // style as the enabled label.
                    Text(
                        text = stringResource(R.string.home_cancelling),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
