package com.brivarix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Broadcast de attach e APENAS sinal de que algo pode ter sido conectado.
 * Nao identifica o volume, nao decide backup — enfileira o
 * [UsbAttachDiscoveryWorker], que descobre o que realmente montou e roteia
 * ao guard de montagem.
 */
class UsbAttachReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored.
        if (intent.action != android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        Log.d(TAG, "usb_device_attached recebido - agendando worker de descoberta")
        // The application context outlives this receiver call. Scheduling failures are only
        // logged.
        runCatching { UsbAttachDiscoveryWorker.enqueue(context.applicationContext) }
    }

    private companion object {
        const val TAG = "BrivaRixUsbAttach"
    }
}
