/*
 * Collects the first-run scope: a folder selection that starts as all photos and a USB category
 * selection, both held in remembered state local to this composable. Saving goes through
 * rememberUsbCategoryCommit, which may first request media permissions. Only then is onSave
 * called, with the folders as they are at that moment and the category selection, possibly trimmed
 * by the permission result.
 */
package com.brivarix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.UsbCategoryPicker
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

/** First-run choice of the folders and USB categories to protect; the categories are saved as chosen. */
@Composable
fun ScopeGateScreen(onSave: (FolderSelection, UsbCategorySelection) -> Unit) {
    var folders by remember { mutableStateOf(FolderSelection(SelectionMode.ALL_PHOTOS)) }
    var usb by remember { mutableStateOf(UsbCategorySelection()) }
    // The lambda reads folders only when the commit fires, and the helper keeps the newest lambda.
    // After a permission dialog, onSave therefore gets the folder state at that time, not at the
    // click.
    val commit = rememberUsbCategoryCommit { onSave(folders, it) }
    // onBack is null, so SubScreen registers no BackHandler here.
    SubScreen(stringResource(R.string.scope_title), onBack = null) {
        Text(stringResource(R.string.scope_body), color = BrivaRixTextSecondary, style = MaterialTheme.typography.bodyMedium)
        FolderSelectionEditor(folders, rememberSuggestedFolders()) { folders = it }
        BrivaRixCard {
            Text(stringResource(R.string.scope_usb_title), style = MaterialTheme.typography.titleMedium)
            UsbCategoryPicker(usb, onSelectionChange = { usb = it })
        }
        // Enabled only when the folder selection passes isValid and at least one USB category is
        // ticked.
        Button(
            onClick = { commit(usb) },
            enabled = folders.isValid() && usb.anySelected,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.scope_save)) }
    }
}
