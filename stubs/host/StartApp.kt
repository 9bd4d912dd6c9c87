// The app's start on this machine, with Robolectric as the Android host (the README's start
// command runs it): AppHost brings up the stand-in servers and the startup providers, Robolectric
// creates BrivaRixApp (its start-up work runs) and launches MainActivity. Past the splash it writes a
// picture of the first screen, then does the user's part (grants the access the gates ask for,
// saves the scope) and writes a picture of each tab, to target/screens/.
package com.brivarix.stubs.host

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import com.brivarix.app.testing.Devices
import com.brivarix.app.testing.Ui
import com.brivarix.app.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val target = File(System.getProperty("user.dir"), "target")
    private val screens = File(target, "screens").apply { mkdirs() }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Devices.phoneStorage(File(target, "phone").apply { mkdirs() })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Ui(activity)
        ui.waitUntil("the first screen") { ui.texts().isNotEmpty() && "Carregando…" !in ui.texts() }
        shot(activity, "1-first-screen")

        // The user's part, in the system's settings: all files, media and notifications, battery.
        Devices.allFilesAccess(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ui.waitUntil("the scope or the tabs") { "Salvar" in ui.texts() || "Início" in ui.texts() }
        if ("Salvar" in ui.texts()) {
            shot(activity, "2-scope")
            ui.tap("Salvar")
        }
        for ((index, tab) in listOf("Início", "Atividade", "Restaurar", "Ajustes").withIndex()) {
            ui.tap(tab)
            ui.waitUntil(tab) { ui.texts().count { it == tab } >= 1 }
            shot(activity, "${index + 3}-${tab.lowercase()}")
        }
        println("Screens of the app written to ${screens.absolutePath}: ${screens.list()!!.sorted()}")
    }

    private fun shot(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
