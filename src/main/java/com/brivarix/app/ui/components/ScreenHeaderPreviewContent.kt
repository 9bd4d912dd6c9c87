/*
 * Preview lambdas for ScreenHeader covering a long secondary label and no label at all, each with
 * 8dp padding.
 */
package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lambdas @Composable dos previews de [ScreenHeader].
 */
internal object ScreenHeaderPreviewContent {
    internal val longSectionTitle = @Composable {
        ScreenHeader(
            secondaryLabel = "Ajustes de sincronização avançados",
            modifier = Modifier.padding(8.dp),
        )
    }

    /**
     * Omits secondaryLabel, so ScreenHeader's own default for it is used.
     */
    internal val withoutTitle = @Composable {
        ScreenHeader(
            modifier = Modifier.padding(8.dp),
        )
    }
}
