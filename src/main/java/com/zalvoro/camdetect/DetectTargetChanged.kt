/*
 * Posted from the torch loop when the reported target is not the locked id and generation, or when
 * no target is reported at all.
 */
package com.zalvoro.camdetect

internal class DetectTargetChanged(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Target changed mid-run, so no verdict; torch off, search again.
                activity.status.text = "本轮无结论：检测目标发生变化，手电已关闭；请重新搜索后再检测。"
    }
}
