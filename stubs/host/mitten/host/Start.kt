/*
 * Stands in for the device's launcher and its screen (run harness; never app code): starts the app
 * under Robolectric as the launcher does and lets a person see and drive it. Host.setUp gives the
 * device around the app first (key store, granted permissions, Wi‑Fi); then MainActivity is
 * launched with the MAIN/LAUNCHER intent, and the app starts its own services from there. The
 * arguments are steps, done in order:
 *   link=<mitten://pair?...>   deliver a pairing link as the VIEW intent
 *   peer                       start the desktop stand-in in this process and deliver its link
 *   wait=<ms>                  keep the main looper (and the app's services) running that long
 *   tap=<x>,<y>                tap that pixel of the PNG
 *   back                       press back
 *   png=<file>                 write the screen as a PNG
 * Without a png step the screen goes to target/screen.png at the end.
 *
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=mitten.host.Start \
 *       -Dexec.args="wait=1000 png=target/intro.png tap=205,333 wait=1000 png=target/unpaired.png"
 */
package mitten.host

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.pelnefen.mitten.MainActivity
import java.io.File
import java.time.Duration
import mitten.host.desktop.DesktopPeer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.screen.Screen

object Start {
    /** Time the looper moves on between looks at the world outside (the peer, the network). */
    private const val STEP_MS = 20L

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // The app's log (LinkLog → logcat) goes to the console.
        System.setProperty("robolectric.logging", "stdout")
        // The test class runs in Robolectric's own class loader, so the steps go through a property.
        System.setProperty("mitten.start", args.joinToString(" "))
        val result = JUnitCore.runClasses(Start.Run::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // The app's own threads (the link, the services) would keep the JVM alive, as a process does.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35])
    class Run {
        @Test
        fun start() {
            val app = RuntimeEnvironment.getApplication()
            Host.setUp(app)
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
            val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
            val activity = controller.get()
            var peer: DesktopPeer? = null
            var drawn = false
            run(500)
            val steps = System.getProperty("mitten.start").orEmpty().split(' ').filter { it.isNotBlank() }
            for (step in steps) {
                val (name, value) = (step.split('=', limit = 2) + "").let { it[0] to it[1] }
                when (name) {
                    "link" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
                    "peer" -> {
                        val p = DesktopPeer().start().also { peer = it }
                        println("desktop stand-in on 127.0.0.1:${p.port}")
                        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(p.link())))
                    }
                    "wait" -> run(value.toLong())
                    "tap" -> value.split(',').map { it.trim().toFloat() }.let { (x, y) -> Screen.tap(activity, x, y) }
                    "back" -> Screen.back(activity)
                    "png" -> { png(activity, File(value)); drawn = true }
                    else -> error("unknown step $step")
                }
                run(100)
            }
            if (!drawn) png(activity, File("target/screen.png"))
            peer?.stop()
        }

        private fun png(activity: MainActivity, file: File) {
            file.absoluteFile.parentFile.mkdirs()
            Screen.render(activity, file)
            println("screen → $file")
        }

        /**
         * Plays the system for [ms]: services, network callbacks and the main looper, whose clock
         * moves that far, taking at least as long in real time for the threads outside it.
         */
        private fun run(ms: Long) {
            repeat((ms / STEP_MS).toInt()) {
                Host.pump(0) { true }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
                Thread.sleep(STEP_MS)
            }
        }
    }
}
