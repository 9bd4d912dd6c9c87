/*
 * Renders a USB backup category chooser: two preset buttons, a line of text describing the current
 * selection, and one checkbox row for each of five media categories. The component holds no state
 * of its own. Each button and row builds a new UsbCategorySelection and passes it to
 * onSelectionChange, so the caller owns the selection and must supply the updated value on the
 * next composition for the UI to change. The summary line depends on the profile inferred from
 * whatever selection the caller passes in, so it always matches the checkbox states shown below
 * it.
 */
package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brivarix.app.R
import com.brivarix.app.core.model.UsbCategoryProfile
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.core.model.USB_CATEGORIES_COMPLETE
import com.brivarix.app.core.model.USB_CATEGORIES_ESSENTIAL
import com.brivarix.app.core.model.inferredProfile
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

/**
 * Shows exactly the selection it is given; tapping something only reports a new value and changes
 * nothing on screen until the caller passes that value back.
 */
@Composable
fun UsbCategoryPicker(
    selection: UsbCategorySelection,
    onSelectionChange: (UsbCategorySelection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomputed on every recomposition from the current selection, so the summary text follows
    // both preset clicks and single toggles without extra bookkeeping.
    val profile = selection.inferredProfile()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Presets replace the whole selection with a constant, so any individual toggles made
            // before are discarded rather than merged.
            OutlinedButton(
                onClick = { onSelectionChange(USB_CATEGORIES_ESSENTIAL) },
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    stringResource(R.string.usb_category_action_essential_only),
                )
            }
            OutlinedButton(
                onClick = { onSelectionChange(USB_CATEGORIES_COMPLETE) },
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    stringResource(R.string.usb_category_action_complete_backup),
                )
            }
        }
        // ESSENTIAL and COMPLETE each have a fixed description. CUSTOM covers every other
        // combination, and the empty selection gets its own message so the user is not told they
        // have a custom setup when nothing is chosen.
        Text(
            text = when (profile) {
                UsbCategoryProfile.ESSENTIAL ->
                    stringResource(R.string.usb_category_profile_essential_body)
                UsbCategoryProfile.COMPLETE ->
                    stringResource(R.string.usb_category_profile_complete_body)
                UsbCategoryProfile.CUSTOM ->
                    if (selection.anySelected) {
                        stringResource(R.string.usb_category_profile_custom)
                    } else {
                        stringResource(R.string.usb_category_none_selected)
                    }
            },
            style = MaterialTheme.typography.bodySmall,
            color = BrivaRixTextSecondary,
        )
        // Each row copies the current selection and changes one field. For example, unchecking
        // photos emits the same selection with photos = false, and the other four flags stay
        // unchanged.
        CategoryRow(
            label = stringResource(R.string.usb_category_photos),
            checked = selection.photos,
            onCheckedChange = { onSelectionChange(selection.copy(photos = it)) },
        )
        CategoryRow(
            label = stringResource(R.string.usb_category_videos),
            checked = selection.videos,
            onCheckedChange = { onSelectionChange(selection.copy(videos = it)) },
        )
        CategoryRow(
            label = stringResource(R.string.usb_category_documents),
            checked = selection.documents,
            onCheckedChange = { onSelectionChange(selection.copy(documents = it)) },
        )
        CategoryRow(
            label = stringResource(R.string.usb_category_audio),
            checked = selection.audio,
            onCheckedChange = { onSelectionChange(selection.copy(audio = it)) },
        )
        CategoryRow(
            label = stringResource(R.string.usb_category_messenger_media),
            checked = selection.messengerMedia,
            onCheckedChange = { onSelectionChange(selection.copy(messengerMedia = it)) },
        )
    }
}

/**
 * Makes the whole row one toggleable target with checkbox semantics, so a tap on the label or the
 * box toggles the value and accessibility services announce it as a checkbox.
 */
@Composable
private fun CategoryRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Receives only the checked state; the tap is handled by the row's toggleable modifier
        // above.
        BrivaRixCheckbox(checked = checked)
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
