package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lambdas @Composable dos previews de [ScreenHeader].
 */
internal object ComposableSingletonsScreenHeaderPreviews {
    /**
     * A long title checks how the header handles text that may exceed the available width.
     */
    internal val lambda_2062258806 = @Composable {
        ScreenHeader(
            secondaryLabel = "Ajustes de sincronização avançados",
            modifier = Modifier.padding(8.dp),
        )
    }

    /**
     * No title is passed, so the header's omitted-title behavior is shown.
     */
    internal val lambda_926183703 = @Composable {
        ScreenHeader(
            modifier = Modifier.padding(8.dp),
        )
    }
}
