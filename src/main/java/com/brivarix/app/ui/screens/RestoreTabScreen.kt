/*
 * Only drives with a Found marker are listed, each with a restore button. Tapping the button
 * stores that drive in local state, which opens a confirmation dialog, and only the dialog's
 * confirm button calls onRestoreDrive. The caller supplies restoreRequestedFor and
 * restoreFailedFor, which set each card's status line and disable the buttons.
 */
package com.brivarix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivarix.app.R
import com.brivarix.app.core.model.RunState
import com.brivarix.app.data.drive.DriveMarkerResult
import com.brivarix.app.ui.VolumeUiState
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.ResponsiveTabContent
import com.brivarix.app.ui.components.ScreenHeader
import com.brivarix.app.ui.components.UsbProcessStatusBar
import com.brivarix.app.ui.components.tabContentWidth
import com.brivarix.app.ui.isActiveRunState
import com.brivarix.app.ui.theme.BrivaRixRed
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

/** Tab "Restaurar": each marked drive can restore to the phone, after a confirmation. */
@Composable
fun RestoreTabScreen(
    volumes: List<VolumeUiState>,
    runState: RunState,
    restoreRequestedFor: String?,
    restoreFailedFor: String?,
    onRestoreDrive: (VolumeUiState) -> Unit,
) {
    // A null value means no dialog is open. The value is held with remember, so it lasts only as
    // long as this composition.
    var confirming by remember { mutableStateOf<VolumeUiState?>(null) }
    // Drives whose marker is Absent or Corrupt never show on this tab.
    val marked = volumes.filter { it.markerResult is DriveMarkerResult.Found }
    // A pending restore request makes the tab busy even before runState turns active. That
    // disables every restore button, not only the one for the requested drive.
    val busy = isActiveRunState(runState) || restoreRequestedFor != null
    ResponsiveTabContent {
        LazyColumn(modifier = Modifier.tabContentWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ScreenHeader(stringResource(R.string.tab_restore)) }
            item { UsbProcessStatusBar(runState) }
            item { InfoCard(stringResource(R.string.restore_body)) }
            // The notice replaces the list when no connected drive is marked.
            if (marked.isEmpty()) item { InfoCard(stringResource(R.string.restore_no_drives)) }
            items(marked, key = { it.ref.volumeUuid }) { volume ->
                BrivaRixCard {
                    Text(volume.ref.label, style = MaterialTheme.typography.titleMedium)
                    // The branches are checked in order, so a uuid that matches both values shows
                    // only the requested line. A card that matches neither shows no status line.
                    when (volume.ref.volumeUuid) {
                        restoreRequestedFor -> Text(stringResource(R.string.restore_requested), color = BrivaRixTextSecondary, style = MaterialTheme.typography.bodySmall)
                        restoreFailedFor -> Text(stringResource(R.string.restore_failed), color = BrivaRixRed, style = MaterialTheme.typography.bodySmall)
                    }
                    // The tap only records the drive. The restore starts from the dialog.
                    Button(onClick = { confirming = volume }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.restore_action))
                    }
                }
            }
        }
    }
    // One dialog is drawn outside the list for whichever drive was stored. Confirming clears the
    // stored drive before calling onRestoreDrive, which closes the dialog. Dismissing or
    // cancelling only clears it.
    confirming?.let { volume ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text(stringResource(R.string.restore_confirm_title)) },
            text = { Text(stringResource(R.string.restore_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = null
                    onRestoreDrive(volume)
                }) { Text(stringResource(R.string.restore_confirm_yes)) }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { Text(stringResource(R.string.scope_cancel)) } },
        )
    }
}
