/*
 * Holds the content slot that RemoteBlockedCard passes to BrivaRixCard. The lambda takes a
 * ColumnScope, as that slot requires, and emits two texts read from string resources: a title in
 * brivaRixDanger with titleMedium, then an explanatory body.
 */
package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R
import com.brivarix.app.ui.theme.brivaRixDanger

/**
 * Slot lambdas para [RemoteBlockedCard].
 */
internal object RemoteBlockedCardContent {

    /** Lambda para BrivaRixCard content do RemoteBlockedCard. */
    internal val blockedNotice = @Composable { scope: ColumnScope ->
        Text(
            stringResource(R.string.remote_blocked_incompatible_title),
            modifier = Modifier,
            color = brivaRixDanger,
            style = MaterialTheme.typography.titleMedium,
        )

        // Emitted after the title, so in the card's column it sits beneath it, in the smaller
        // bodySmall style.
        Text(
            stringResource(R.string.remote_blocked_incompatible_body),
            modifier = Modifier,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
