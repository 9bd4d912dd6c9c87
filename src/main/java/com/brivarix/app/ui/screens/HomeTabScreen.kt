/*
 * The home tab is one lazy list: header, status bar, cancel button, the drives section and, when a
 * marked drive exists, a protection summary. HomeTabScreen derives busy from runState and passes
 * it to DriveCard together with the uuids of any pending or failed mark request. DriveCard then
 * picks its actions from the drive's marker result. ProtectedCard shows the bytes kept per media
 * type and the last backup time. All flags come from the caller, and each callback hands back the
 * VolumeUiState that was tapped.
 */
package com.brivarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivarix.app.R
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.RunState
import com.brivarix.app.data.drive.DriveMarkerResult
import com.brivarix.app.ui.VolumeUiState
import com.brivarix.app.ui.categoryLabelRes
import com.brivarix.app.ui.colorForCategory
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.CancelBackupButton
import com.brivarix.app.ui.components.CheckCircleIcon
import com.brivarix.app.ui.components.ResponsiveTabContent
import com.brivarix.app.ui.components.ScreenHeader
import com.brivarix.app.ui.components.UsbDriveIcon
import com.brivarix.app.ui.components.UsbProcessStatusBar
import com.brivarix.app.ui.components.tabContentWidth
import com.brivarix.app.ui.decideCancelBackupButtonState
import com.brivarix.app.ui.formatBytesHuman
import com.brivarix.app.ui.formatDateTimePtBr
import com.brivarix.app.ui.isActiveRunState
import com.brivarix.app.ui.theme.BrivaRixAcid
import com.brivarix.app.ui.theme.BrivaRixGreen
import com.brivarix.app.ui.theme.BrivaRixRed
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

/**
 * Tab "Início": the job in progress and its cancel, each connected drive with backup now (marked
 * drives) or mark drive (unmarked), what the marked drive protects per category and the last backup.
 */
@Composable
fun HomeTabScreen(
    volumes: List<VolumeUiState>,
    runState: RunState,
    markRequestedFor: String?,
    markFailedFor: String?,
    mountCancelRequested: Boolean,
    protectedBytes: Map<MediaType, Long>,
    lastBackupAt: String?,
    onBackupNow: (VolumeUiState) -> Unit,
    onMarkDrive: (VolumeUiState) -> Unit,
    onCancelMount: () -> Unit,
) {
    // Any active state counts as busy, Cancelling included. While busy, the backup and mark
    // buttons on every drive card are disabled.
    val busy = isActiveRunState(runState)
    ResponsiveTabContent {
        LazyColumn(modifier = Modifier.tabContentWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ScreenHeader(stringResource(R.string.tab_home)) }
            item { UsbProcessStatusBar(runState) }
            // canCancel is the inverse of mountCancelRequested. For an active state other than
            // Cancelling, the button is ENABLED when no cancel was asked and CANCELLING once one
            // was, even before runState moves on. Any terminal state hides the button.
            item { CancelBackupButton(decideCancelBackupButtonState(runState, !mountCancelRequested), onCancelMount) }
            item { SectionTitle(stringResource(R.string.home_drives_title)) }
            // The notice takes the place of the drive list when no volume is connected.
            if (volumes.isEmpty()) item { InfoCard(stringResource(R.string.home_no_drives)) }
            // Lazy list keys must be unique, so each volume in the list needs a distinct
            // volumeUuid.
            items(volumes, key = { it.ref.volumeUuid }) { volume ->
                DriveCard(volume, busy, markRequestedFor, markFailedFor, onBackupNow, onMarkDrive)
            }
            // A single summary card is shown for all drives, and only when at least one drive has
            // a Found marker.
            if (volumes.any { it.markerResult is DriveMarkerResult.Found }) {
                item { ProtectedCard(protectedBytes, lastBackupAt) }
            }
        }
    }
}

@Composable
private fun DriveCard(
    volume: VolumeUiState,
    busy: Boolean,
    markRequestedFor: String?,
    markFailedFor: String?,
    onBackupNow: (VolumeUiState) -> Unit,
    onMarkDrive: (VolumeUiState) -> Unit,
) {
    // This uuid is compared with markRequestedFor and markFailedFor to tell whether those flags
    // belong to this card.
    val uuid = volume.ref.volumeUuid
    BrivaRixCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            UsbDriveIcon(color = BrivaRixAcid)
            Column {
                Text(volume.ref.label, style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.home_free_space, formatBytesHuman(volume.ref.freeBytes)),
                    color = BrivaRixTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Marked drives get backup now, which is disabled while busy. Unmarked drives get the mark
        // flow, and corrupt markers get only a message.
        when (volume.markerResult) {
            is DriveMarkerResult.Found ->
                Button(onClick = { onBackupNow(volume) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.home_backup_now))
                }
            DriveMarkerResult.Absent -> {
                // The progress text and bar appear only on the card whose uuid was requested.
                if (markRequestedFor == uuid) {
                    Text(stringResource(R.string.home_marking), color = BrivaRixTextSecondary, style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // If markRequestedFor and markFailedFor both match this uuid, the failure line is
                // shown under the progress bar.
                if (markFailedFor == uuid) {
                    Text(stringResource(R.string.home_mark_failed), color = BrivaRixRed, style = MaterialTheme.typography.bodySmall)
                }
                // Any pending mark request disables this button on every card, not just the
                // requested one. For example, with markRequestedFor set to drive A, drive B cannot
                // be marked either.
                OutlinedButton(onClick = { onMarkDrive(volume) }, enabled = markRequestedFor == null && !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.home_mark_drive))
                }
            }
            // A corrupt marker offers no button on this card, only the red notice.
            DriveMarkerResult.Corrupt ->
                Text(stringResource(R.string.home_marker_corrupt), color = BrivaRixRed, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ProtectedCard(protectedBytes: Map<MediaType, Long>, lastBackupAt: String?) {
    BrivaRixCard {
        Text(stringResource(R.string.home_protected_title), style = MaterialTheme.typography.titleMedium)
        // The rows follow MediaType.entries rather than the map's keys. Every category therefore
        // gets a row in enum order, even when the map has no entry for it.
        for (type in MediaType.entries) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(colorForCategory(type), CircleShape))
                Text(stringResource(categoryLabelRes(type)), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // A category missing from the map shows as 0 bytes.
                Text(formatBytesHuman(protectedBytes[type] ?: 0L), color = BrivaRixTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // This empty 4 dp box adds space between the category rows and the last backup row.
        Box(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is green and checked only when a last backup time is known. Otherwise it is
            // grey and unchecked.
            CheckCircleIcon(color = if (lastBackupAt != null) BrivaRixGreen else BrivaRixTextSecondary, iconSize = 20.dp, checked = lastBackupAt != null)
            // A null lastBackupAt shows the never-backed-up text instead of a formatted date.
            Text(
                if (lastBackupAt != null) stringResource(R.string.home_last_backup, formatDateTimePtBr(lastBackupAt))
                else stringResource(R.string.activity_drive_never_backed_up),
                style = MaterialTheme.typography.bodySmall,
                color = BrivaRixTextSecondary,
            )
        }
    }
}
