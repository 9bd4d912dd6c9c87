// STAND-IN for the Android host's start of the app process, which Robolectric leaves out: the
// network peers of this machine (the licence and remote backup stand-ins) come up, and before the
// app's own onCreate the manifest's content providers are created, as the system does, which here
// is androidx.startup's InitializationProvider (WorkManager and the process lifecycle).
package com.brivarix.stubs.host

import android.app.Application
import android.content.pm.ProviderInfo
import androidx.startup.InitializationProvider
import com.brivarix.stubs.license.LicenseServerStandIn
import com.brivarix.stubs.remote.RemoteServerStandIn
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

@Implements(Application::class)
class AppHost : ShadowApplication() {
    @field:RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        LicenseServerStandIn.start()
        RemoteServerStandIn.start()
        InitializationProvider().attachInfo(
            application,
            ProviderInfo().apply {
                name = InitializationProvider::class.java.name
                packageName = application.packageName
                authority = "${application.packageName}.androidx-startup"
                exported = false
            },
        )
    }
}
