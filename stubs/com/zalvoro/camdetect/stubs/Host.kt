/*
 * Moves Robolectric's fake clock, main looper and service lifecycle only when sync, pass or until
 * is called, so activity starts, service starts and stops take effect only then, unlike Android,
 * where the system acts on its own.
 */
package com.zalvoro.camdetect.stubs

import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.FileProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/**
 * Stand-in for the phone's running system under Robolectric, shared by the start driver and the
 * tests: it keeps the fake clock at real time (the app's workers pace on SystemClock and sleep in
 * real time), runs the main looper, records the activities the app starts, and creates, starts and
 * destroys the services that the app starts and stops, as Android would.
 */
object Host {
    private var realStartNs = System.nanoTime()
    private var fakeStartMs = SystemClock.uptimeMillis()
    private var nextStartId = 0
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    val startedIntents = ArrayList<Intent>()

    /**
     * Starts a new run: the clocks are paired anew and nothing is recorded yet. Each run is a new
     * process of the app, so the FileProvider's path cache, which Robolectric keeps from an earlier
     * test's app folders, is emptied.
     */
    fun reset() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        realStartNs = System.nanoTime()
        fakeStartMs = SystemClock.uptimeMillis()
        services.clear()
        startedIntents.clear()
    }

    fun service(name: String): Service? = services[name]?.get()

    /** One step of the system: moves the clock, runs the main looper and the service lifecycle. */
    fun sync() {
        val target = fakeStartMs + (System.nanoTime() - realStartNs) / 1_000_000
        val behind = target - SystemClock.uptimeMillis()
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind))
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) startedIntents += app.nextStartedActivity ?: break
        while (true) {
            val intent = app.nextStartedService ?: break
            startedIntents += intent
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // Start ids come from one counter shared by all services, while Android numbers each
            // service's starts separately.
            controller.withIntent(intent).startCommand(0, ++nextStartId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [ms] of real time pass with the system running. */
    fun pass(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        do {
            sync()
            Thread.sleep(10)
        } while (System.nanoTime() < end)
        sync()
    }

    /** Runs the system until [done] holds or [timeoutMs] passed; returns whether it holds. */
    fun until(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            sync()
            if (done()) return true
            Thread.sleep(10)
        }
        sync()
        return done()
    }
}
