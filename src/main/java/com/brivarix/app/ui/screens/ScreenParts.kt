/*
 * Shared building blocks for the gate and settings screens: two full-screen layouts, a clickable
 * checkbox row and a folder selection editor. Helpers also read media permission state, commit USB
 * category choices through a permission request, and load suggested folders from a media store
 * scan. The commit helper keeps the selection that awaits a permission result in remembered state,
 * so the launcher callback can finish it and hand it to the caller's callback. Folder suggestions
 * start as an empty list and load once, on the IO dispatcher, when the composable enters the
 * composition.
 */
package com.brivarix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brivarix.app.BrivaRixApp
import com.brivarix.app.R
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategoryPermissionGate
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.core.util.FolderDiscovery
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.BrivaRixCheckbox
import com.brivarix.app.ui.components.ResponsiveTabContent
import com.brivarix.app.ui.components.ScreenHeader
import com.brivarix.app.ui.components.tabContentWidth
import com.brivarix.app.ui.theme.BrivaRixTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A full-screen gate: the brand header, what is missing and why, and its actions. */
@Composable
internal fun GateLayout(
    title: String,
    body: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
) {
    ResponsiveTabContent {
        // spacedBy with CenterVertically keeps the 16 dp gaps and centres the whole group in the
        // full height.
        Column(
            modifier = Modifier.tabContentWidth().fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ScreenHeader()
            Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(body, color = BrivaRixTextSecondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            Button(onClick = onPrimary, modifier = Modifier.fillMaxWidth()) { Text(primaryLabel) }
            // With no secondary label no second button is drawn, so onSecondary is not used.
            if (secondaryLabel != null) {
                OutlinedButton(onClick = onSecondary, modifier = Modifier.fillMaxWidth()) { Text(secondaryLabel) }
            }
        }
    }
}

/** A full-screen sub-screen in the style of the settings screens; Back runs [onBack]. */
@Composable
internal fun SubScreen(label: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // A null onBack registers no handler, so Back keeps whatever behaviour the enclosing screen or
    // activity gives it.
    if (onBack != null) BackHandler(onBack = onBack)
    ResponsiveTabContent {
        // verticalScroll comes before padding, so the 16 dp padding sits inside the scrolled
        // content and scrolls with it.
        Column(
            modifier = Modifier.tabContentWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = {
                ScreenHeader(label)
                content()
            },
        )
    }
}

/** A checkbox row; the whole row toggles. */
@Composable
internal fun CheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The clickable Row is the only toggle path; the checkbox is given just its checked state and
    // no callback.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrivaRixCheckbox(checked)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Edits a folder selection: all photos, or the folders typed in (saved normalized). [suggested]
 * folders can be ticked.
 */
@Composable
internal fun FolderSelectionEditor(selection: FolderSelection, suggested: List<String>, onChange: (FolderSelection) -> Unit) {
    // The typed text is local to this editor and is cleared after each add.
    var typed by remember { mutableStateOf("") }
    BrivaRixCard {
        // Choosing all photos builds a new selection without passing the folder list.
        CheckRow(stringResource(R.string.scope_all_photos), selection.mode == SelectionMode.ALL_PHOTOS) {
            onChange(FolderSelection(SelectionMode.ALL_PHOTOS))
        }
        CheckRow(stringResource(R.string.scope_selected_folders), selection.mode == SelectionMode.SELECTED_FOLDERS) {
            // Switching to selected folders carries over the current folders list unchanged.
            onChange(FolderSelection(SelectionMode.SELECTED_FOLDERS, selection.folders))
        }
        if (selection.mode == SelectionMode.SELECTED_FOLDERS) {
            // Rows show the saved and suggested folders together, passed through
            // normalizedFolders. A row is ticked by testing the raw selection.folders, so it shows
            // as ticked only if the saved entry already has that exact form.
            for (folder in FolderSelection.normalizedFolders(selection.folders + suggested)) {
                CheckRow(folder, folder in selection.folders) {
                    // Toggling removes the folder from, or appends it to, the raw list without
                    // normalizing. Only the add button below normalizes.
                    val folders = if (folder in selection.folders) selection.folders - folder else selection.folders + folder
                    onChange(selection.copy(folders = folders))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    placeholder = { Text(stringResource(R.string.scope_folder_hint)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // The typed text, with leading and trailing slashes trimmed, is appended and the
                // whole list is run through normalizedFolders again. The field is then cleared.
                OutlinedButton(onClick = {
                    onChange(selection.copy(folders = FolderSelection.normalizedFolders(selection.folders + typed.trim('/'))))
                    typed = ""
                }) { Text(stringResource(R.string.scope_add_folder)) }
            }
        }
    }
}

/** Which of the video and audio permissions that the USB categories need are granted. */
internal fun grantedUsbMediaPermissions(context: Context): Set<String> =
    listOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        .filter { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }.toSet()

/**
 * Commits a USB category selection as chosen: on API 33+ it first asks for the video and audio
 * permissions the selection still needs, and a denied category is dropped.
 */
@Composable
internal fun rememberUsbCategoryCommit(onCommit: (UsbCategorySelection) -> Unit): (UsbCategorySelection) -> Unit {
    val context = LocalContext.current
    // rememberUpdatedState lets the launcher callback, which is registered once, call the newest
    // onCommit even after recompositions that passed a different lambda.
    val commit by rememberUpdatedState(onCommit)
    var pending by remember { mutableStateOf<UsbCategorySelection?>(null) }
    // pending holds the selection between launching the request and getting the result. The result
    // goes through applyGrantResult, which per the tests keeps a category whose permission was
    // granted and drops one that was denied, and is then committed. A result that arrives with
    // nothing pending commits nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        pending?.let { commit(UsbCategoryPermissionGate.applyGrantResult(it, results)) }
        // Clearing pending after each result keeps a later result from committing the same
        // selection again.
        pending = null
    }
    // Every commit copies the selection with chosen set to true. Per the resolver test, an
    // unchosen selection resolves to photos only.
    return { wanted ->
        val selection = wanted.copy(chosen = true)
        // The granted set is read fresh on each click. Per the tests, below API 33 nothing is
        // requested, and from 33 only wanted but ungranted permissions are. For example, videos
        // and audio wanted with video already granted asks just for audio.
        val missing = UsbCategoryPermissionGate.permissionsToRequest(selection, Build.VERSION.SDK_INT, grantedUsbMediaPermissions(context))
        // With nothing missing, the selection is committed at once and no dialog opens.
        if (missing.isEmpty()) {
            commit(selection)
        } else {
            pending = selection
            launcher.launch(missing.toTypedArray())
        }
    }
}

/** The folders that hold the phone's photos, to pick from. */
@Composable
internal fun rememberSuggestedFolders(): List<String> {
    val context = LocalContext.current
    // Starts empty, so the editor shows only the saved folders until the scan finishes.
    var folders by remember { mutableStateOf(emptyList<String>()) }
    // Keyed on Unit, so the scan runs once each time this enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The cast requires the application context to be a BrivaRixApp.
        val scanner = (context.applicationContext as BrivaRixApp).appGraph.mediaStoreScanner
        folders = withContext(Dispatchers.IO) {
            // Any failure in the scan or in folder discovery yields an empty list, so the screen
            // shows no suggestions. The state is assigned after withContext returns, back on the
            // effect's own context.
            runCatching { FolderDiscovery.distinctFolders(scanner.scan().map { it.srcRelPath }) }.getOrDefault(emptyList())
        }
    }
    return folders
}
