/*
 * Each candidate becomes a card showing its device name, folder name, drive label and last sync
 * time, with a button that passes that same candidate to onChoose. A skip button sits below all
 * the cards. The screen keeps no state of its own: every button's enabled flag comes from running,
 * so the caller must clear running to let the user act again.
 */
package com.brivarix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R
import com.brivarix.app.ui.RecoveryCandidate
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.formatDateTimePtBr
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

/**
 * First run with backups of other devices on the connected drives: "Usar aqui" takes one of them
 * as this phone; skipping starts a new configuration. While [running], the buttons wait.
 */
@Composable
fun DeviceRecoveryScreen(
    candidates: List<RecoveryCandidate>,
    onChoose: (RecoveryCandidate) -> Unit,
    onSkip: () -> Unit,
    running: Boolean,
) {
    // No back handler is given to SubScreen, so choosing a candidate and skipping are the ways
    // forward that this screen offers.
    SubScreen(stringResource(R.string.recovery_title), onBack = null) {
        Text(stringResource(R.string.recovery_body), color = BrivaRixTextSecondary, style = MaterialTheme.typography.bodyMedium)
        // The progress bar sits above the cards and appears only while running is true.
        if (running) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // With an empty list no card is drawn, and skipping is the only action left.
        for (candidate in candidates) {
            BrivaRixCard {
                // The three arguments fill recovery_device's placeholders in this order: device
                // name, folder name, drive label.
                Text(
                    stringResource(R.string.recovery_device, candidate.device.deviceName, candidate.device.folderName, candidate.ref.label),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.recovery_last_sync, formatDateTimePtBr(candidate.device.lastSyncAt)),
                    color = BrivaRixTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each button's lambda captures its own card's candidate, so tapping a card
                // reports that drive's device.
                Button(onClick = { onChoose(candidate) }, enabled = !running) { Text(stringResource(R.string.recovery_use_here)) }
            }
        }
        // Skip is disabled under the same rule as the cards' buttons, so no second action can
        // start while one is running.
        OutlinedButton(onClick = onSkip, enabled = !running, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.recovery_skip))
        }
    }
}
