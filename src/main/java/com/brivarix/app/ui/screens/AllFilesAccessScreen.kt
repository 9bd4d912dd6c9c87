package com.brivarix.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brivarix.app.R

/** Gate: all files access (MANAGE_EXTERNAL_STORAGE), without which no drive can be written. */
@Composable
fun AllFilesAccessScreen(context: Context) {
    GateLayout(
        title = stringResource(R.string.allfiles_title),
        body = stringResource(R.string.allfiles_body),
        primaryLabel = stringResource(R.string.allfiles_action),
        onPrimary = {
            // The app's own page first; the general list where a device has none. The poll lifts
            // the gate once access is granted.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")),
                )
            } catch (_: ActivityNotFoundException) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        },
    )
}
