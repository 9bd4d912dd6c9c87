package com.brivarix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R

/** Gate: battery optimization, which stops the backup in the background; it can be skipped. */
@Composable
fun BatteryOptimizationScreen(onOpenSettings: () -> Unit, onSkip: () -> Unit) {
    GateLayout(
        title = stringResource(R.string.battery_title),
        body = stringResource(R.string.battery_body),
        primaryLabel = stringResource(R.string.battery_action_open),
        onPrimary = onOpenSettings,
        secondaryLabel = stringResource(R.string.battery_action_skip),
        onSecondary = onSkip,
    )
}
