/*
 * Renders the header in the app theme at 360dp wide, once with a long trailing label that must
 * ellipsize beside the logo, and once without a label so the logo stands alone.
 */
package com.brivarix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.brivarix.app.ui.theme.BrivaRixTheme

private const val LONG_SECTION_TITLE = "Ajustes de sincronização avançados"

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun ScreenHeaderWithLongSectionTitlePreview() {
    BrivaRixTheme {
        ScreenHeader(secondaryLabel = LONG_SECTION_TITLE)
    }
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun ScreenHeaderHomeOnlyLogoPreview() {
    BrivaRixTheme {
        ScreenHeader(secondaryLabel = null)
    }
}
