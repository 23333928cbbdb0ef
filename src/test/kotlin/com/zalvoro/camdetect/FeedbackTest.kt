/*
 * Exercises the feedback path and the diagnostic log behind it. The first test drives
 * MainActivity's feedback dialog under Robolectric. It shows that a blank description is refused
 * in place, and that a real one is shared through a chooser whose attached report holds the
 * description, device info and the log, with detector addresses redacted. The other tests check
 * DiagnosticRedactor's key and text rules directly, and M0Log's rotation and snapshot. The row
 * written to M0Log before Host.reset still reaches the report, so the log's contents outlive a
 * Host reset.
 */
package com.zalvoro.camdetect

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.zalvoro.camdetect.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @Test
    fun sharesAReportWithTheDescriptionAndTheRedactedLogAfterABlankOneIsRefused() {
        // A job logs the detector it talked to, as locate does.
        M0Log.event("locate_target_found", "detail" to "detector 5C:CF:7F:12:34:AB rssi -52")
        Host.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.btnFeedbackHome.performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val error = dialog.requireViewById<View>(R.id.feedbackDescriptionError)
        // Whitespace-only text counts as blank.
        dialog.requireViewById<EditText>(R.id.feedbackDescription).setText("   ")
        dialog.requireViewById<View>(R.id.btnFeedbackSubmit).performClick()
        // Lets scheduled work run, so any share that had been started would show up in
        // startedIntents.
        Host.pass(500)
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(dialog.isShowing)
        assertTrue(Host.startedIntents.none { it.action == Intent.ACTION_CHOOSER })

        dialog.requireViewById<EditText>(R.id.feedbackDescription).setText("定位时信号一直跳")
        dialog.requireViewById<View>(R.id.btnFeedbackSubmit).performClick()
        // Polls for up to 30 s of Host time for the chooser intent.
        assertTrue(Host.until(30_000) { Host.startedIntents.any { it.action == Intent.ACTION_CHOOSER } })
        assertFalse(dialog.isShowing)
        val chooser = Host.startedIntents.single { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the send intent. That intent's EXTRA_STREAM is a content URI, which
        // the test reads back through the activity's resolver.
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val report = activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(report.contains("【用户描述】\n定位时信号一直跳\n"))
        assertTrue(report.contains("【APP 与手机】"))
        assertTrue(report.contains("\"event\":\"locate_target_found\""))
        // The MAC inside a free-text detail is replaced in place, and the rest of the detail
        // survives.
        assertTrue(report.contains("detector [redacted-mac] rssi -52"))
        // The feedback request itself is in the log the report carries.
        assertTrue(report.contains("\"event\":\"feedback_requested\""))
        assertFalse(report.contains("5C:CF:7F"))
    }

    @Test
    fun redactorHidesAddressesByKeyAndMacsInText() {
        assertEquals("[redacted]", DiagnosticRedactor.safeValue("device_address", 42))
        // Key matching ignores case and catches mac as a whole key or as an underscore-separated
        // part, yet machine passes, so a bare substring is not enough.
        assertEquals("[redacted]", DiagnosticRedactor.safeValue("MAC", "x"))
        assertEquals("[redacted]", DiagnosticRedactor.safeValue("peer_mac", "x"))
        assertEquals("abc", DiagnosticRedactor.safeValue("machine", "abc"))
        assertEquals(7, DiagnosticRedactor.safeValue("count", 7))
        // A null value under a redacted key stays null.
        assertNull(DiagnosticRedactor.safeValue("device_address", null))
        // Both dash and colon separators are recognised.
        assertEquals(
            "a [redacted-mac], b [redacted-mac]",
            DiagnosticRedactor.redactText("a aa-bb-cc-dd-ee-ff, b 00:11:22:33:44:55"),
        )
        // A longer hex run is not an address.
        for (text in listOf("0aa:bb:cc:dd:ee:ff", "aa:bb:cc:dd:ee:ff0", "aa:bb:cc:dd:ee")) {
            // Extra hex on either side, or only five groups, leave the text unchanged.
            assertEquals(text, DiagnosticRedactor.redactText(text))
        }
    }

    @Test
    fun logRotatesAtOneMegabyteKeepingTheNewestTwoFilesInOrder() {
        val padding = "x".repeat(10_000)
        // About 2.5 MB of rows: two rotations, so the first rows are gone.
        for (index in 0 until 250) M0Log.event("rotation_probe", "index" to index, "padding" to padding)
        // complete must be true, meaning the snapshot was not cut short.
        val snapshot = M0Log.snapshot(30_000)
        assertTrue(snapshot.complete)
        val indexes = Regex("\"event\":\"rotation_probe\"[^\\n]*\"index\":(\\d+)")
            .findAll(snapshot.text).map { it.groupValues[1].toInt() }.toList()
        assertEquals(249, indexes.last())
        // The surviving indexes run without gaps up to the last row written, so rotation drops
        // whole oldest rows and keeps the order.
        assertEquals((indexes.first()..249).toList(), indexes)
        assertTrue(indexes.first() > 0 && indexes.size > 100)
        // 2 shl 20 is 2,097,152 bytes, the cap for two files of one megabyte.
        assertTrue(snapshot.text.toByteArray().size <= 2 shl 20)
    }
}
