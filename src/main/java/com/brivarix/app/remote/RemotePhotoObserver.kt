package com.brivarix.app.remote

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Observa as imagens da galeria e enfileira novo ciclo de sync.
 *
 * Mudanças em rajada passam por um debounce de 10 s antes do enfileiramento.
 */
class RemotePhotoObserver(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private val debouncer = TriggerDebouncer(DEBOUNCE_WINDOW_MS)

    /**
     * Passing the main-looper handler delivers onChange on the main thread.
     */
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Only changes the debouncer lets through enqueue a sync, so a burst inside 10 s
            // yields one enqueue.
            if (debouncer.shouldTrigger(System.currentTimeMillis())) {
                RemoteSyncWorker.enqueue(context)
            }
        }
    }

    fun register() {
        // true also reports changes to individual image URIs under this collection.
        context.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            observer
        )
    }

    companion object {
        const val DEBOUNCE_WINDOW_MS = 10_000L
    }
}
