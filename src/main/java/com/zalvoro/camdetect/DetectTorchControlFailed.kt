/*
 * Posted when the torch thread ends without success after a torch failure, or when publish is
 * refused while torchFailed is set.
 */
package com.zalvoro.camdetect

import android.annotation.SuppressLint

@SuppressLint("SetTextI18n")
internal class DetectTorchControlFailed(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Torch control failed, so the round is invalid; user frees camera.
                activity.status.text = "本轮无效：手机手电控制失败，请关闭占用相机/手电的应用后重试。"
    }
}
