package com.zalvoro.camdetect.stubs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import com.zalvoro.camdetect.MainActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The start driver, not a test: it launches the real app (ZalvoroApp, then MainActivity) in
 * Robolectric and reads typed commands on standard input, one a line, so that the app can be used
 * without a screen. `help` lists the commands.
 */
@RunWith(RobolectricTestRunner::class)
class AppDriver {
    private lateinit var controller: ActivityController<MainActivity>

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // All four runtime permissions are granted before the activity starts, so the app never
        // meets the request dialog or a refusal as it could on an Android device.
        shadowOf(app).grantPermissions(*PERMISSIONS)
        Host.reset()
        DetectorStandIn.install()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.sync()
        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        println("ready: type help for the commands")
        while (true) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            if (line == null) {
                Host.sync()
                continue
            }
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            if (words[0].isEmpty() || words[0].startsWith("#")) continue
            if (words[0] == "quit") break
            println("> ${line.trim()}")
            try {
                println(command(words[0], words.drop(1)))
            } catch (error: Exception) {
                println("error: ${error.javaClass.simpleName}: ${error.message}")
            }
            Host.sync()
        }
    }

    private fun command(name: String, args: List<String>): String = when (name) {
        "help" -> HELP
        "screen" -> screen()
        "click" -> view(args[0]).let {
            if (!it.isEnabled || !it.isShown) return "refused: ${args[0]} is disabled or hidden"
            it.performClick(); Host.sync(); "clicked ${args[0]}"
        }
        "type" -> (view(args[0]) as EditText).let {
            it.setText(args.getOrElse(1) { "" }); "typed into ${args[0]}"
        }
        "wait" -> { Host.pass((args[0].toDouble() * 1000).toLong()); "waited ${args[0]} s" }
        "intents" -> Host.startedIntents.joinToString("\n") { describe(it) }.ifEmpty { "no intents" }
        "notifications" -> notifications()
        "read" -> RuntimeEnvironment.getApplication().contentResolver.openInputStream(Uri.parse(args[0]))!!
            .use { it.reader(Charsets.UTF_8).readText() }.trimEnd()
        "detector", "camera", "crowded", "second" -> DetectorStandIn.command(name, args)
        "sentinel" -> DetectorStandIn.command(name, args)
        "companion", "presence" -> WakeUpSystem.command(name, args)
        "pause" -> { controller.pause(); "paused" }
        "resume" -> { controller.resume(); "resumed" }
        "update-server" -> UpdateServerStandIn.command(args.getOrElse(0) { "" })
        else -> "unknown command: $name (help lists the commands)"
    }

    private fun openDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun view(idName: String): View {
        val activity: Activity = controller.get()
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        require(id != 0) { "no id $idName" }
        return openDialog()?.findViewById(id) ?: activity.findViewById(id)
            ?: error("no view $idName on the screen")
    }

    private fun screen(): String = buildString {
        appendLine("[activity]")
        walk(controller.get().window.decorView, this)
        openDialog()?.let {
            appendLine("[dialog]")
            walk(it.window!!.decorView, this)
        }
    }.trimEnd()

    private fun walk(view: View, out: StringBuilder) {
        if (!view.isShown) return
        val idName = if (view.id != View.NO_ID) {
            runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()
        } else {
            null
        }
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        if (idName != null || text != null) {
            out.append(idName ?: "-").append("  ").append(view.javaClass.simpleName)
            out.append("  enabled=").append(view.isEnabled)
            if (view is Checkable) out.append("  checked=").append(view.isChecked)
            if (view is android.widget.ProgressBar) out.append("  progress=").append(view.progress)
            if (text != null) out.append("  text=").append(text.replace("\n", "\n    "))
            out.appendLine()
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), out)
    }

    private fun notifications(): String {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(manager).allNotifications.joinToString("\n") { n ->
            "channel=${n.channelId}  title=${n.extras.getCharSequence("android.title")}" +
                "  text=${n.extras.getCharSequence("android.text")}"
        }.ifEmpty { "no notifications" }
    }

    companion object {
        private val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS,
        )

        private val HELP = """
            screen                 the shown views of the activity and of an open dialog
            click ID               click the view with that id (refused when it is disabled or hidden)
            type ID TEXT           put TEXT into the text field with that id
            wait SECONDS           let that much time pass with the app running
            intents                the activities and services that the app started
            notifications          the posted notifications
            read URI               the text behind a content URI that the app shared
            detector on|off        the detector board's power
            camera on|off|facing|away|rssi DBM
                                   the simulated camera: sending or not, facing the torch or not, its signal
            camera distance METERS the camera's distance: its signal by path loss (-59 dBm at 1 m)
            camera channel N       the camera's Wi-Fi channel
            second on|off          a second active camera on the same channel
            crowded on|off         more devices on the channel than one table packet holds
            sentinel event CH RSSI active|ended [TOKEN] | sentinel clear | sentinel
                                   the board's sentinel record: a source seen (or gone), forget all, list
            companion allow|appear|away
                                   the system: the user allows the association; the associated detector appears or goes away
            presence found|error CODE
                                   the system fires the app's presence scan with the detector, or with an error code
            pause | resume         the activity's lifecycle
            update-server newer|current|stop
                                   the update server: a newer app and firmware, the installed ones, or stopped
            quit                   end the driver
        """.trimIndent()

        fun describe(intent: Intent): String = buildString {
            append(intent.action ?: "-").append("  ").append(intent.component?.className ?: "")
            intent.data?.let { append("  data=").append(it) }
            intent.type?.let { append("  type=").append(it) }
            intent.extras?.let { append(extras(it)) }
        }

        private fun extras(bundle: Bundle): String = buildString {
            for (key in bundle.keySet()) {
                @Suppress("DEPRECATION")
                val value = bundle.get(key)
                append("\n    ").append(key).append("=")
                append(if (value is Intent) describe(value).replace("\n", "\n    ") else value)
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppDriver::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
