/*
 * Edits the USB categories on a copy of the current selection held in local state. current is read
 * only when the screen first enters the composition, so a later change to it does not reset the
 * edit. Save goes through rememberUsbCategoryCommit, which may ask for media permissions before
 * onSave gets the selection marked chosen. Save is disabled while no category is ticked. Cancel
 * and Back both call onCancel without saving.
 */
package com.brivarix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivarix.app.R
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.UsbCategoryPicker

/** Edits the USB categories, starting from [current]; saved as chosen, after the permissions they need. */
@Composable
fun UsbCategoryEditScreen(current: UsbCategorySelection, onSave: (UsbCategorySelection) -> Unit, onCancel: () -> Unit) {
    var selection by remember { mutableStateOf(current) }
    val commit = rememberUsbCategoryCommit(onSave)
    SubScreen(stringResource(R.string.scope_usb_title), onBack = onCancel) {
        BrivaRixCard { UsbCategoryPicker(selection, onSelectionChange = { selection = it }) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel) { Text(stringResource(R.string.scope_cancel)) }
            Button(onClick = { commit(selection) }, enabled = selection.anySelected) { Text(stringResource(R.string.scope_save)) }
        }
    }
}
