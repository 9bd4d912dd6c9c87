package com.brivarix.app.service

/** Origem do evento de mount. */
enum class MountEventSource {
    /**
     * MediaMountReceiver sends only the first two values.
     */
    MEDIA_MOUNTED,
    VOLUME_STATE_CHANGED,
    STORAGE_VOLUME_CALLBACK,
    USB_DEVICE_ATTACHED,
}
