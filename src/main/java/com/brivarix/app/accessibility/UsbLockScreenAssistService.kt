package com.brivarix.app.accessibility

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import com.brivarix.app.service.UsbAttachDiscoveryWorker

/**
 * Enqueues a volume discovery scan whenever the accessibility service gets connected.
 */
class UsbLockScreenAssistService : AccessibilityService() {

    /**
     * Reacts only to connecting. Enqueue failures are swallowed so they cannot crash the service.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(TAG, "service_connected - disparando scan idempotente de volumes")
        runCatching {
            UsbAttachDiscoveryWorker.enqueue(applicationContext)
        }
    }

    /**
     * Events are ignored; this service exists only to be connected.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    private companion object {
        const val TAG = "BrivaRixUsbAttach"
    }
}
