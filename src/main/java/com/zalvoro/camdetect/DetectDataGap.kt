/*
 * Posted by DetectionRun when the stream turns unhealthy with a truncated table; only the status
 * text changes.
 */
package com.zalvoro.camdetect

import android.annotation.SuppressLint

@SuppressLint("SetTextI18n")
internal class DetectDataGap(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Data gap found: torch already switched off, no verdict this round.
                activity.status.text = "检测数据出现缺口，已立即关闭手电；本轮不会输出结论。"
    }
}
