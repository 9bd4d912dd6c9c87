/*
 * Builds the settings tab as a lazy list of cards from values passed in by the caller. The cards
 * cover the device name, folder and USB category summaries with edit buttons, a USB permission
 * card, a status card for system settings, and app lock, licence and remote-block cards. The USB
 * permission card appears only when the permission gate says the saved categories need attention.
 * Editing is disabled while a run is active. Lock settings come from a flow, the licence summary
 * is loaded once in an effect, and granted media permissions are read synchronously on each
 * composition. Fixing USB permissions reuses rememberUsbCategoryCommit and hands the outcome to
 * onResolveUsbCategoryGaps.
 */
package com.brivarix.app.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivarix.app.AppGraph
import com.brivarix.app.R
import com.brivarix.app.core.model.RunState
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategoryPermissionGate
import com.brivarix.app.core.model.UsbCategoryProfile
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.core.model.inferredProfile
import com.brivarix.app.data.settings.AppSettings
import com.brivarix.app.data.settings.resolvedDeviceName
import com.brivarix.app.domain.BatteryPromptGate
import com.brivarix.app.license.LicenseConfig
import com.brivarix.app.license.LicenseCoordinatorFactory
import com.brivarix.app.license.LicenseDisplayInfo
import com.brivarix.app.license.licenseSectionVisible
import com.brivarix.app.license.toDisplay
import com.brivarix.app.security.AppLockSettings
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.RemoteBlockedCard
import com.brivarix.app.ui.components.ResponsiveTabContent
import com.brivarix.app.ui.components.ScreenHeader
import com.brivarix.app.ui.components.tabContentWidth
import com.brivarix.app.ui.isActiveRunState
import com.brivarix.app.ui.theme.BrivaRixGreen
import com.brivarix.app.ui.theme.BrivaRixRed
import com.brivarix.app.ui.theme.BrivaRixTextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Tab "Ajustes": the folders and USB categories with their editors (and the permissions the
 * categories still need), the system settings the backup depends on, app lock, licence and the
 * remote backup's state.
 */
@Composable
fun SettingsTabScreen(
    appGraph: AppGraph,
    appSettings: AppSettings,
    context: Context,
    scope: CoroutineScope,
    runState: RunState,
    hasAllFilesAccess: Boolean,
    batteryIgnoring: Boolean,
    notificationsGranted: Boolean,
    usbLockScreenAssistEnabled: Boolean,
    onEditFolders: () -> Unit,
    onEditUsb: () -> Unit,
    onResolveUsbCategoryGaps: (UsbCategorySelection) -> Unit,
    onOpenAppSettings: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenAppLockSettings: () -> Unit,
    onOpenAccessibilityServiceSettings: () -> Unit,
    onOpenLicenseSettings: () -> Unit,
    remoteSettingsBlocked: Boolean,
) {
    // Only the edit buttons and the USB permission button use this flag. The status rows' open
    // buttons stay enabled during a run.
    val editable = !isActiveRunState(runState)
    // A default AppLockSettings is shown until the flow emits.
    val lockSettings by appGraph.appLockController.settings.collectAsState(initial = AppLockSettings())
    val resolveUsb = rememberUsbCategoryCommit(onResolveUsbCategoryGaps)
    // Read on every recomposition with no listener, so a grant made elsewhere shows up only when
    // this screen recomposes for another reason.
    val grantedMedia = grantedUsbMediaPermissions(context)
    var license by remember { mutableStateOf<LicenseDisplayInfo?>(null) }
    // Runs once. license stays null, and its card is hidden, when the licence section is not
    // visible for this build config, and also until the status is loaded.
    LaunchedEffect(Unit) {
        if (licenseSectionVisible(LicenseConfig.fromBuildConfig())) {
            val coordinator = LicenseCoordinatorFactory.create(context, appGraph.licenseIdentityStore)
            // toDisplay gets the current time in whole seconds (milliseconds divided by 1000) and
            // whether the coordinator is showing a cached offline status.
            license = coordinator.cachedStatus().toDisplay(System.currentTimeMillis() / 1000, coordinator.isShowingCachedOffline())
        }
    }
    ResponsiveTabContent {
        LazyColumn(modifier = Modifier.tabContentWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ScreenHeader(stringResource(R.string.tab_settings)) }
            item { InfoCard(stringResource(R.string.settings_device_name, appSettings.resolvedDeviceName())) }
            item {
                EditCard(
                    stringResource(R.string.settings_folders_title),
                    if (appSettings.folderSelection.mode == SelectionMode.SELECTED_FOLDERS) {
                        // Selected-folder mode formats the folder count into the string, for
                        // example 3 for three folders. Any other mode shows the all-photos label.
                        stringResource(R.string.settings_folders_selected, appSettings.folderSelection.folders.size)
                    } else {
                        stringResource(R.string.scope_all_photos)
                    },
                    editable,
                    onEditFolders,
                )
            }
            item {
                val usb = appSettings.usbCategorySelection
                // The summary names the profile that inferredProfile derives from the saved flags.
                // The when below has no else branch, so it must cover every profile value.
                EditCard(
                    stringResource(R.string.scope_usb_title),
                    stringResource(
                        when (usb.inferredProfile()) {
                            UsbCategoryProfile.ESSENTIAL -> R.string.usb_category_profile_essential
                            UsbCategoryProfile.COMPLETE -> R.string.usb_category_profile_complete
                            UsbCategoryProfile.CUSTOM -> R.string.usb_category_profile_custom
                        },
                    ),
                    editable,
                    onEditUsb,
                )
            }
            // Per the tests, with both video and audio granted on API 34 the saved selection needs
            // no attention and this card is not added.
            if (UsbCategoryPermissionGate.needsAttention(appSettings.usbCategorySelection, Build.VERSION.SDK_INT, grantedMedia)) {
                item {
                    BrivaRixCard {
                        Text(stringResource(R.string.settings_usb_permission), style = MaterialTheme.typography.bodyMedium)
                        // Resubmits the saved selection through the commit helper. The helper
                        // requests whatever is missing and drops denied categories before
                        // onResolveUsbCategoryGaps receives the result.
                        OutlinedButton(onClick = { resolveUsb(appSettings.usbCategorySelection) }, enabled = editable) {
                            Text(stringResource(R.string.settings_usb_permission_action))
                        }
                    }
                }
            }
            item {
                BrivaRixCard {
                    Text(stringResource(R.string.settings_status_title), style = MaterialTheme.typography.titleMedium)
                    StatusRow(stringResource(R.string.settings_all_files), hasAllFilesAccess, onOpenAppSettings)
                    // The battery row is added only when the banner gate allows it, and then
                    // always as missing. Per the tests, the banner shows only while battery
                    // optimizations are not ignored.
                    if (BatteryPromptGate.shouldShowBanner(batteryIgnoring)) {
                        StatusRow(stringResource(R.string.settings_battery), false, onOpenBatterySettings)
                    }
                    StatusRow(stringResource(R.string.settings_notifications), notificationsGranted, onOpenNotificationSettings)
                    StatusRow(stringResource(R.string.settings_accessibility), usbLockScreenAssistEnabled, onOpenAccessibilityServiceSettings)
                }
            }
            item { AppLockSummaryCard(lockSettings, onOpenAppLockSettings) }
            // The licence card is added only once the effect has set license.
            license?.let { display -> item { LicenseSummaryCard(display, onOpenLicenseSettings) } }
            // When remote settings are blocked, the blocked card comes last.
            if (remoteSettingsBlocked) item { RemoteBlockedCard() }
        }
    }
}

/**
 * A titled card with a summary line and an edit button. enabled applies to the button only.
 */
@Composable
private fun EditCard(title: String, value: String, enabled: Boolean, onEdit: () -> Unit) {
    BrivaRixCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(value, color = BrivaRixTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = onEdit, enabled = enabled) { Text(stringResource(R.string.settings_edit)) }
        }
    }
}

/**
 * One status line: the label, an OK or missing text in green or red, and an open button that is
 * always enabled.
 */
@Composable
private fun StatusRow(label: String, ok: Boolean, onOpen: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(
                stringResource(if (ok) R.string.settings_status_ok else R.string.settings_status_missing),
                color = if (ok) BrivaRixGreen else BrivaRixRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedButton(onClick = onOpen) { Text(stringResource(R.string.settings_open)) }
    }
}
