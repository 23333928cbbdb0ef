package com.zalvoro.camdetect

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

/**
 * Forwards every click to MainActivity.onButtonClick with the views captured at construction; the
 * clicked view is passed last.
 */
class MainActivityClickListener(
    val activity: MainActivity,
    val button: Button,
    val textView: TextView,
    val progressBar: ProgressBar,
    val dialog: Dialog,
    val reference: AtomicReference<*>,
    val primaryButton: Button,
    val secondaryButton: Button,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onButtonClick(
            activity,
            button,
            textView,
            progressBar,
            dialog,
            reference,
            primaryButton,
            secondaryButton,
            view
        )
    }
}
