package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric stands in for the phone. It starts the backend stand-in, points the app
 * at it, opens the launcher activity of the manifest (the application, RetroxApp, comes first),
 * lets the splash pass, prints which screen is shown and saves it as target/start-screen.png.
 * Run with: mvn -B -q test-compile exec:exec@start
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        val backend = StubBackend().start()
        System.setProperty("retrox.api.base", backend.baseUrl)
        val result = JUnitCore.runClasses(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        backend.close()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity? = null
        while (intent.component?.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            println("Screen: ${type.simpleName}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
            intent = shadowOf(screen).nextStartedActivity ?: break
        }
        val view = screen!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Shown: ${screen.javaClass.simpleName}, saved as $png")
    }
}
