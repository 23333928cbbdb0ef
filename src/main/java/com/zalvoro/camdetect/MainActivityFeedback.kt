/*
 * Adds the feedback dialog to MainActivity. Submit checks that the description is not blank and
 * then disables itself. A worker thread builds the report, and the main thread shares it. The
 * dialog closes once sharing works; if building or sharing fails, the error text shows why and
 * submit works again.
 */
package com.zalvoro.camdetect

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

// Feedback: the dialog that turns a description into a report and shares it.

/**
 * Opens the feedback dialog. The report is built on a worker thread, because M0Log.snapshot waits
 * on the log's own thread; sharing and any failure go back to the main thread.
 */
fun MainActivity.showFeedbackDialog() {
    val dialog = Dialog(this, R.style.Dialog_Zalvoro_Feedback)
    dialog.setTitle(R.string.feedback_title)
    dialog.setContentView(R.layout.dialog_feedback)
    val description = dialog.requireViewById<EditText>(R.id.feedbackDescription)
    val error = dialog.requireViewById<TextView>(R.id.feedbackDescriptionError)
    val submit = dialog.requireViewById<Button>(R.id.btnFeedbackSubmit)
    // The layout's own error text is kept here because a failure overwrites it; a blank submit
    // after a failure would otherwise show the old failure message.
    val blankText = error.text
    dialog.requireViewById<Button>(R.id.btnFeedbackCancel).setOnClickListener { dialog.dismiss() }
    submit.setOnClickListener {
        val text = description.text.toString()
        if (text.isBlank()) {
            error.text = blankText
            error.visibility = View.VISIBLE
            return@setOnClickListener
        }
        error.visibility = View.GONE
        // Submit stays disabled while a report is being built, so a second tap cannot start
        // another worker; the catch branch turns it back on.
        submit.isEnabled = false
        Thread {
            // runCatching carries a build failure over to the main thread. There getOrThrow throws
            // it again inside the try, so a failed build and a failed share end in the same catch
            // and show the same way.
            val report = runCatching { FeedbackReporter.createReport(this, text) }
            ui {
                try {
                    FeedbackReporter.share(this, report.getOrThrow())
                    dialog.dismiss()
                } catch (failure: Exception) {
                    error.text = "反馈生成失败：${failure.message ?: failure.javaClass.simpleName}"
                    error.visibility = View.VISIBLE
                    submit.isEnabled = true
                }
            }
        }.start()
    }
    dialog.show()
}
