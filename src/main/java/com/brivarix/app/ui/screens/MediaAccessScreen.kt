package com.brivarix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R

/** Gate: read access to the phone's media; settings for when the request is no longer shown. */
@Composable
fun MediaAccessScreen(onRequest: () -> Unit, onOpenSettings: () -> Unit) {
    GateLayout(
        title = stringResource(R.string.media_title),
        body = stringResource(R.string.media_body),
        primaryLabel = stringResource(R.string.media_action_allow),
        onPrimary = onRequest,
        secondaryLabel = stringResource(R.string.media_action_settings),
        onSecondary = onOpenSettings,
    )
}
