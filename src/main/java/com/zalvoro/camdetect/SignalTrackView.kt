/*
 * Draws a rolling history of up to 240 signal samples as right-aligned coloured bars. Samples with
 * no signal appear as faint baseline dashes, and a dashed line marks the highest strength seen
 * since the last reset. push writes into a ring buffer and requests a redraw, and onDraw reads the
 * buffer from oldest to newest.
 */
package com.zalvoro.camdetect

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** 历史信号清晰柱条曲线 */
class SignalTrackView @JvmOverloads constructor(ctx:Context,attrs:AttributeSet?=null):View(ctx,attrs){
    /**
     * head is the next slot to write and count is the number of filled slots; once the buffer is
     * full, each push overwrites the oldest sample.
     */
    private val cap=240; private val vals=FloatArray(cap); private var head=0; private var count=0; private var peak=0f
    private val barPaint=Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint=Paint(Paint.ANTI_ALIAS_FLAG).apply{strokeWidth=1f}
    private val noSigPaint=Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color=Color.parseColor("#55748197");strokeWidth=2f
    }
    private val peakPaint=Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color=Color.parseColor("#FFFF8A00");strokeWidth=2.5f
        pathEffect=DashPathEffect(floatArrayOf(10f,8f),0f)
    }
    private val bgPaint=Paint().apply{color=Color.TRANSPARENT}

    fun push(strength:Float,hasSignal:Boolean){
        // -1 marks a sample with no signal, and it never raises peak, which starts at 0.
        val v=if(hasSignal) strength.coerceIn(0f,1f) else -1f
        vals[head]=v; head=(head+1)%cap; if(count<cap) count++
        if(v>peak) peak=v
        contentDescription = if(hasSignal) {
            "本轮相对信号历史曲线，当前 ${(v * 100f).toInt()}，峰值 ${(peak * 100f).toInt()}"
        } else {
            "本轮相对信号历史曲线，当前暂无新数据"
        }
        postInvalidate()
    }
    /**
     * Old values stay in vals but are not drawn, because onDraw reads only count entries.
     */
    fun reset(){ count=0; head=0; peak=0f; contentDescription = "本轮相对信号历史曲线，等待数据"; postInvalidate() }

    private fun colorFor(v:Float):Int{
        // Hue falls from 210 at zero strength to 28 at full strength; 0.5 gives 119.
        val hue=210f-(v.coerceIn(0f,1f)*182f)
        return Color.HSVToColor(floatArrayOf(hue,0.88f,0.96f))
    }

    override fun onDraw(canvas:Canvas){
        val w=width.toFloat(); val h=height.toFloat()
        canvas.drawRect(0f,0f,w,h,bgPaint)
        gridPaint.color=Color.parseColor("#20748197")
        for(r in floatArrayOf(0.25f,0.5f,0.75f)){ val y=h*(1-r); canvas.drawLine(0f,y,w,y,gridPaint) }
        if(count==0) return
        val bw=w/cap.toFloat()
        for(i in 0 until count){
            // With head 5 and count 240, i = 0 reads slot 5, which holds the oldest sample.
            val idx=(head-count+i+cap)%cap
            val v=vals[idx]; val x=w-(count-i)*bw
            if(v<0) canvas.drawLine(x,h-1.5f,x+bw,h-1.5f,noSigPaint)
            else {
                barPaint.color=colorFor(v)
                // The extra 0.6 px overlaps the next bar.
                canvas.drawRect(x,h*(1-v),x+bw+0.6f,h,barPaint)
            }
        }
        if(peak>0){ val py=h*(1-peak); canvas.drawLine(0f,py,w,py,peakPaint) }
    }
}
