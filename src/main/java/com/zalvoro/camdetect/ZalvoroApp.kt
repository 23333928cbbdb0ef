/*
 * Application subclass whose onCreate passes itself to M0Log.initialize.
 */
package com.zalvoro.camdetect

import android.app.Application

class ZalvoroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        M0Log.initialize(this)
    }
}
