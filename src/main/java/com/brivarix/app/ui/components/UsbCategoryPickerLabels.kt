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
internal object UsbCategoryPickerLabels {

    /** Label do segmento do perfil essencial. */
    internal val essentialProfile = @Composable { scope: RowScope ->
        Text(
            stringResource(R.string.usb_category_profile_essential),
            modifier = Modifier,
        )
    }

    /** Label do segmento do perfil completo. */
    internal val completeProfile = @Composable { scope: RowScope ->
        Text(
            stringResource(R.string.usb_category_profile_complete),
            modifier = Modifier,
        )
    }
}
