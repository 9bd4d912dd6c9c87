package com.brivarix.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A bordered full-width card: `surface` fill, a 1.dp `outline` border, the theme's medium shape,
 * 14.dp content padding and 6.dp spacing between children.
 *
 * [ColumnScope]-taking content slot: callers compose their own children directly inside it; the
 * card owns only its shape, never the content's typography.
 *
 * The content Column uses `Arrangement.spacedBy(6.dp)` + `Alignment.Start`, so items are
 * left-anchored rather than stretched full-width.
 */
@Composable
fun BrivaRixCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the container color is overridden; the other card colors keep the CardDefaults values.
    val cardColors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surface,
    )
    // fillMaxWidth is appended after the caller's modifier, so a caller cannot opt out of full
    // width through [modifier].
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = cardColors,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        // The 14.dp padding sits inside the border, so children never touch the outline.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
