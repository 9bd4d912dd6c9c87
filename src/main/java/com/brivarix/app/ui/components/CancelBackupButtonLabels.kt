package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R

/**
 * Slots lambdas para [CancelBackupButton]. Padrão idêntico a
 * [com.brivarix.app.ui.components.UsbCategoryPickerLabels].
 */
internal object CancelBackupButtonLabels {

    /** Label do botão de cancelar backup. */
    internal val cancelBackup = @Composable { scope: RowScope ->
        Text(
            stringResource(R.string.home_cancel_backup),
            modifier = Modifier,
        )
    }

    /** Label exibido enquanto o cancelamento está em andamento. */
    internal val cancelling = @Composable { scope: RowScope ->
        Text(
            stringResource(R.string.home_cancelling),
            modifier = Modifier,
        )
    }
}
