/*
 * Sets the status to declare the round invalid because the suspected target switched during the
 * baseline phase.
 */
package com.zalvoro.camdetect

internal class TorchSwitchInvalidUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.status.text = "本轮无效：疑似目标在基线阶段发生切换，请重新搜索后再试。"
    }
}
