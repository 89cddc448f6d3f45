package com.melritec.app.exploration

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

/**
 * Touch surface of the night market. A pointer that starts on the left half walks while dragged up
 * or down, one on the right half turns while dragged left or right. A tap inspects and a hold
 * talks. While inactive, touches are ignored.
 */
class MarketControls(context: Context) : View(context) {
    var onControl: (Double, Double) -> Unit = { _, _ -> }
    var onAction: (String) -> Unit = {}

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    // A drag of this many pixels gives full speed.
    private val reach = 72f * resources.displayMetrics.density
    // Down position per pointer id.
    private val starts = mutableMapOf<Int, Pair<Float, Float>>()
    private var active = false
    private var forward = 0.0
    private var turn = 0.0
    // The first pointer stays a tap or hold candidate until it moves past the slop.
    private var still: Int? = null
    private val hold = Runnable { still = null; performLongClick() }

    init {
        isClickable = true
        isLongClickable = true
        contentDescription = "左手上下行走，右手左右转向，轻点查看，按住交谈"
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (!value) cancelInput()
    }

    fun cancelInput() {
        removeCallbacks(hold)
        still = null
        starts.clear()
        forward = 0.0
        turn = 0.0
        onControl(0.0, 0.0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!active) return false
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                starts[id] = event.getX(index) to event.getY(index)
                still = id
                postDelayed(hold, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                starts[id] = event.getX(index) to event.getY(index)
                // A second finger means steering, not a tap.
                removeCallbacks(hold); still = null
            }
            MotionEvent.ACTION_MOVE -> steer(event)
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                starts.remove(id)
                if (still == id) { removeCallbacks(hold); still = null; performClick() }
                steer(event)
            }
            MotionEvent.ACTION_CANCEL -> cancelInput()
        }
        return true
    }

    /** Sums the pointers still down into forward (up is positive) and turn (right is positive). */
    private fun steer(event: MotionEvent) {
        var f = 0.0
        var t = 0.0
        for (i in 0 until event.pointerCount) {
            val id = event.getPointerId(i)
            val start = starts[id] ?: continue
            val dx = event.getX(i) - start.first
            val dy = event.getY(i) - start.second
            if (still == id) {
                if (hypot(dx, dy) <= slop) continue
                removeCallbacks(hold); still = null
            }
            if (start.first < width / 2f) f = (-dy / reach).toDouble().coerceIn(-1.0, 1.0)
            else t = (dx / reach).toDouble().coerceIn(-1.0, 1.0)
        }
        if (f == forward && t == turn) return
        forward = f
        turn = t
        onControl(f, t)
    }

    override fun performClick(): Boolean {
        super.performClick()
        if (active) onAction("inspect")
        return true
    }

    override fun performLongClick(): Boolean {
        super.performLongClick()
        if (active) onAction("talk")
        return true
    }
}
