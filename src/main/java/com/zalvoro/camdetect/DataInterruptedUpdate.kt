/*
 * Replaces the status text with a message that target data was interrupted and the torch was
 * turned off.
 */
package com.zalvoro.camdetect

internal class DataInterruptedUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.status.text = "目标数据中断，已立即关闭手电；正在检查是否恢复…"
    }
}
