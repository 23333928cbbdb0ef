/*
 * Writes the status line after a failed connection or channel search, choosing among three texts
 * by the two flags that DetectionRun.connect resets first and then sets.
 */
package com.zalvoro.camdetect

import android.annotation.SuppressLint

/**
 * The suppression covers the literal texts assigned to the status view below.
 */
@SuppressLint("SetTextI18n")
internal class DetectConnectFailure(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Three messages from two flags: with no candidate, incomplete data blames
                // interference, otherwise no video; without that flag, the probe was unreachable.
                activity.status.text = if (activity.lastConnectNoCandidate) {
                    if (activity.lastConnectDataIncomplete) {
                        "探测器数据表不完整，不能可靠选择验证目标；请减少附近其他无线活动后重试"
                    } else {
                        "暂未找到可验证的无线视频活动；请确认测试目标正在传输画面"
                    }
                } else {
                    "连不上探测器（硬件已上电？蓝牙已开启并授权？）"
                }
    }
}
