/*
 * Forwards each click to MainActivity.onButtonClick, together with the clicked view. The dialog,
 * the check, app and firmware buttons, the status text, the progress bar and the shared catalog
 * reference are captured once, so every click passes the same objects.
 */
package com.zalvoro.camdetect

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class MainActivityClickListener(
    val activity: MainActivity,
    val checkButton: Button,
    val statusText: TextView,
    val progressBar: ProgressBar,
    val dialog: Dialog,
    val catalog: AtomicReference<ReleaseCatalog?>,
    val appButton: Button,
    val firmwareButton: Button,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onButtonClick(
            activity,
            checkButton,
            statusText,
            progressBar,
            dialog,
            catalog,
            appButton,
            firmwareButton,
            view
        )
    }
}
