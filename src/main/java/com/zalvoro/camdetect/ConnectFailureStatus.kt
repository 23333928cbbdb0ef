/*
 * Explains a failed connect through the status, trend and guidance views, unless the attempt was
 * cancelled.
 */
package com.zalvoro.camdetect

import kotlin.jvm.internal.Ref

internal class ConnectFailureStatus(
    private val isCancelled: () -> Boolean,
    private val targetSelectionFailed: Ref.BooleanRef,
    private val activity: MainActivity,
    private val source: BleSource,
) : () -> Unit {
    override fun invoke() {
        if (!isCancelled()) {
            // The cases are checked in order: a failed target switch comes first, then a truncated
            // packet seen by the source. Any other failure shows the generic no-target message.
            // All three views are set in every case.
            when {
                targetSelectionFailed.element -> {
                    activity.status.text = "无法切换目标，请升级探测器固件后重试"
                    activity.trendText.text = "目标切换失败"
                    activity.guidanceText.text = "当前 APP 需要支持多目标协议的 C3/C5 固件"
                }
                source.hadTruncatedPacket -> {
                    activity.status.text = "环境复杂，请换个位置重试"
                    activity.trendText.text = "当前无线环境过于拥挤"
                    activity.guidanceText.text = "减少附近其他活跃无线设备后重试"
                }
                else -> {
                    activity.status.text = "暂未发现可定位目标"
                    activity.trendText.text = "暂未找到可跟踪目标"
                    activity.guidanceText.text = "本模式用于发现正在传输的无线视频活动；可移动探测器后重新搜索"
                }
            }
        }
    }
}
