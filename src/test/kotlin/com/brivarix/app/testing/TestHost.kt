package com.brivarix.app.testing

import android.app.Application
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part before the app's own onCreate, which Robolectric leaves out: on a device the
 * manifest's androidx.startup provider initializes WorkManager and the process lifecycle first. In
 * tests WorkManager is the [Workers] one, whose enqueued work is recorded and not started.
 */
@Implements(Application::class)
class TestHost : ShadowApplication() {
    @field:RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        Workers.initWorkManager(application)
        // The provider's discovery, for the process lifecycle's initializer (which runs only if discovered).
        val startup = AppInitializer.getInstance(application)
        @Suppress("UNCHECKED_CAST")
        (AppInitializer::class.java.getDeclaredField("mDiscovered").apply { isAccessible = true }.get(startup) as MutableSet<Any>)
            .add(ProcessLifecycleInitializer::class.java)
        startup.initializeComponent(ProcessLifecycleInitializer::class.java)
    }
}
