package com.brivarix.app.ui

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.brivarix.app.BrivaRixApp
import com.brivarix.app.remote.RemoteSyncWorker
import com.brivarix.app.ui.theme.BrivaRixTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate. It is true only on a fresh launch, so a recreated activity
        // (for example after rotation) skips both the splash and the sync.
        val showFreshSplash = savedInstanceState == null
        super.onCreate(savedInstanceState)

        // On a fresh launch (no saved state), enqueue a remote sync in the
        // background when remote settings are enabled, and wait for it to finish.
        // The UI is set up right away and does not wait for this.
        if (showFreshSplash) {
            lifecycleScope.launch {
                try {
                    val graph = (applicationContext as BrivaRixApp).appGraph
                    // Takes the current settings value once; later changes do not start a sync.
                    val settings = graph.remoteSettingsStore.settings.first()
                    if (settings.enabled) {
                        RemoteSyncWorker.enqueueAwait(applicationContext)
                    }
                } catch (e: Exception) {
                    // Failures are ignored; the app carries on without the sync.
                }
            }
        }
        setContent {
            BrivaRixTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Saved across recreation, so once the splash has ended it stays hidden.
                    var showSplash by rememberSaveable { mutableStateOf(showFreshSplash) }
                    if (showSplash) {
                        // Keyed on Unit, so it runs once while the splash is shown and switches to
                        // RootScreen after SPLASH_DURATION_MS (650 ms).
                        LaunchedEffect(Unit) {
                            delay(SPLASH_DURATION_MS)
                            showSplash = false
                        }
                        SplashScreen()
                    } else {
                        RootScreen()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored, as are results below API 33, where the
        // READ_MEDIA_* permissions do not exist.
        if (requestCode != MEDIA_PERMISSION_REQUEST_CODE || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val graph = (applicationContext as BrivaRixApp).appGraph
        // Turn on the matching library setting for each requested media permission.
        if (Manifest.permission.READ_MEDIA_VIDEO in permissions) {
            lifecycleScope.launch {
                graph.settingsStore.update { it.copy(libraryUseAllFolders = true) }
            }
        }
        if (Manifest.permission.READ_MEDIA_AUDIO in permissions) {
            lifecycleScope.launch {
                graph.settingsStore.update { it.copy(libraryUseAllAudioFolders = true) }
            }
        }
    }

    companion object {
        /**
         * Media permission requests must use this code, or their results are not handled in
         * onRequestPermissionsResult.
         */
        const val MEDIA_PERMISSION_REQUEST_CODE = 4701

        const val SPLASH_DURATION_MS = 650L
    }
}
