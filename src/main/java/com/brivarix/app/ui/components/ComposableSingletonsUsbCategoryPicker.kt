package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R

/**
 * Slots lambdas para [UsbCategoryPicker].
 */
internal object ComposableSingletonsUsbCategoryPicker {

    /** Label do segmento do perfil essencial. */
    internal val lambda_1845917106 = @Composable { scope: RowScope ->
        Text(
            stringResource(R.string.usb_category_profile_essential),
            modifier = Modifier,
        )
    }

    /** Label do segmento do perfil completo. */
    internal val lambda_1580472023 = @Composable { scope: RowScope ->
        Text(
            stringResource(R.string.usb_category_profile_complete),
            modifier = Modifier,
        )
    }
}
