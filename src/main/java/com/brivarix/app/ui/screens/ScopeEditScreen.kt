/*
 * The screen keeps an editable copy of the folder selection in local state, and
 * FolderSelectionEditor replaces that copy on every change. The copy leaves the screen only
 * through onSave, while Back and Cancel both call onCancel and drop it.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R
import com.brivarix.app.core.model.FolderSelection

/** Edits the folders to protect, starting from [current]; Back and Cancel leave it unchanged. */
@Composable
fun ScopeEditScreen(current: FolderSelection, onSave: (FolderSelection) -> Unit, onCancel: () -> Unit) {
    // remember has no key, so current is read only on first composition. A later change to current
    // does not reset the edits in progress.
    var selection by remember { mutableStateOf(current) }
    SubScreen(stringResource(R.string.settings_folders_title), onBack = onCancel) {
        FolderSelectionEditor(selection, rememberSuggestedFolders()) { selection = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel) { Text(stringResource(R.string.scope_cancel)) }
            // Save stays disabled for as long as selection.isValid() returns false.
            Button(onClick = { onSave(selection) }, enabled = selection.isValid()) { Text(stringResource(R.string.scope_save)) }
        }
    }
}
