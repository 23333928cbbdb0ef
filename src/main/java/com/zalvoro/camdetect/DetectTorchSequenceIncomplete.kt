/*
 * Posted when the torch thread ends without a true result while torch.hadFailure stays false.
 */
package com.zalvoro.camdetect

import android.annotation.SuppressLint

@SuppressLint("SetTextI18n")
internal class DetectTorchSequenceIncomplete(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Torch excitation sequence did not run fully, so the round is invalid.
                activity.status.text = "本轮无效：手电激励序列未完整执行，请重试。"
    }
}
