package com.brivarix.app.testing

import android.app.Application
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part before the app's own onCreate, which Robolectric leaves out: on a device the
 * manifest's androidx.startup provider initializes WorkManager first. In tests it is the
 * [Workers] WorkManager, whose enqueued work is recorded and not started.
 */
@Implements(Application::class)
class TestHost : ShadowApplication() {
    @field:RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        Workers.initWorkManager(application)
    }
}
