/*
 * Invoking it sets only the status text, reporting no conclusion because target data was stale at
 * tail end.
 */
package com.zalvoro.camdetect

// 收尾完成时目标数据不新鲜 → 本轮无结论
class DetectTailStale(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "本轮无结论：收尾完成时目标数据不新鲜，未输出检测结论。"
    }
}
