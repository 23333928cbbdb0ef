package com.zalvoro.camdetect

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

// Jobs 10 and 11, about, app update and firmware update: filled in by their issue.

fun MainActivity.showAboutDialog() {
}

/** Acts on a click in the about dialog; MainActivityClickListener forwards every click here. */
fun MainActivity.Companion.onButtonClick(
    activity: MainActivity,
    checkButton: Button,
    statusText: TextView,
    progressBar: ProgressBar,
    dialog: Dialog,
    catalog: AtomicReference<*>,
    appButton: Button,
    firmwareButton: Button,
    view: View,
) {
}
