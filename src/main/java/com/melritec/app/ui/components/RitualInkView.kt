/*
 * A talisman paper view that draws a template and records the player's strokes. Touches build the
 * current stroke in 0..1 coordinates of the view. On release it moves into InkHistory, and ink()
 * joins the finished strokes with the one in progress for both the callbacks and drawing. onDraw
 * fits the guide or original image into a 0.6-aspect box but maps ink over the full view, so the
 * two line up only when the view itself has that aspect. The host setters change what is drawn or
 * whether touches are taken, and read-only or casting also drop the stroke in progress.
 */
package com.melritec.app.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import com.melritec.app.R
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.interaction.HapticHelper
import com.melritec.app.interaction.InkHistory
import com.melritec.app.interaction.InkPoint
import com.melritec.app.interaction.OneStrokeRitual
import com.melritec.app.interaction.RitualGeometry
import kotlin.math.hypot

/**
 * Talisman paper of the view's own ratio: the template's guide strokes (or its original image) in
 * the largest centred 0.6-aspect box, and the player's ink in 0..1 coordinates of the whole view.
 */
class RitualInkView(context: Context) : View(context) {
    /**
     * Finished strokes. In one-stroke mode they are cleared on each new touch, and setInk replaces
     * them.
     */
    private val history = InkHistory()
    /**
     * The stroke in progress, null when no finger is down or after a cancel.
     */
    private var stroke: MutableList<InkPoint>? = null
    /**
     * Shown until setPattern is called.
     */
    private var guide = RitualGeometry.guide("sigil")
    private var original: Drawable? = null
    private var readOnly = false
    private var oneStroke = false
    private var showOriginal = false
    /**
     * -1 means no current guide stroke, so all strokes are drawn alike and no bright point is
     * drawn.
     */
    private var guideStep = -1
    private var guideProgress = 0f
    private var charged = false
    private var casting = false
    private var onInk: (List<List<InkPoint>>) -> Unit = {}
    private var onStrokeComplete: (List<List<InkPoint>>) -> Unit = {}
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val box = RectF()
    private val full = RectF()

    fun setPattern(pattern: String) {
        val template = RitualGeometry.template(pattern)
        guide = template.strokes
        // Any template id other than the two named falls back to the third drawable.
        original = context.getDrawable(
            when (template.id) {
                "fushen" -> R.drawable.talisman_fushen
                "leifu" -> R.drawable.talisman_leifu
                else -> R.drawable.talisman_zhuishen
            }
        )
        invalidate()
    }

    fun setReadOnly(value: Boolean) { readOnly = value; if (value) cancelInput() }
    fun setOneStroke(value: Boolean) { oneStroke = value }
    fun setShowOriginal(value: Boolean) { showOriginal = value; invalidate() }
    fun setGuideStep(value: Int) { guideStep = value; invalidate() }
    fun setGuideProgress(value: Float) { guideProgress = value; invalidate() }
    fun setCharged(value: Boolean) { charged = value; invalidate() }
    fun setCasting(value: Boolean) { casting = value; if (value) cancelInput() }
    fun setOnInk(listener: (List<List<InkPoint>>) -> Unit) { onInk = listener }
    fun setOnStrokeComplete(listener: (List<List<InkPoint>>) -> Unit) { onStrokeComplete = listener }
    /**
     * Replaces the ink without calling onInk.
     */
    fun setInk(strokes: List<List<InkPoint>>) { history.clear(); strokes.forEach(history::add); invalidate() }

    // Drops the stroke in progress; finished strokes stay.
    fun cancelInput() { stroke = null; invalidate() }

    /**
     * toList copies the live stroke, so a listener never sees it grow afterwards.
     */
    private fun ink() = history.strokes + listOfNotNull(stroke?.toList())

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on the down means this view gets no more events for that gesture. The
        // size check also keeps the divisions below from dividing by zero.
        if (readOnly || casting || width == 0 || height == 0) return false
        // Coordinates are clamped, so a drag past the edge records at the edge.
        val point = InkPoint(
            (event.x / width).toDouble().coerceIn(0.0, 1.0),
            (event.y / height).toDouble().coerceIn(0.0, 1.0),
            event.pressure.toDouble().coerceIn(0.0, 1.0)
        )
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a parent from taking the gesture over while ink is being drawn.
                parent?.requestDisallowInterceptTouchEvent(true)
                // One-stroke mode keeps only the latest stroke.
                if (oneStroke) history.clear()
                stroke = mutableListOf(point)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // A move or release with no stroke, such as after a cancel, is consumed but
                // records nothing.
                val current = stroke ?: return true
                val last = current.last()
                // Points closer than 0.01 to the last one are skipped, and a stroke keeps at most
                // 256 points, the most a one-stroke cast accepts.
                if (current.size < 256 && hypot(point.x - last.x, point.y - last.y) >= 0.01) {
                    current += point
                    HapticHelper.ink(point.pressure.toFloat())
                    UISoundBank.playInk()
                }
                // The release point may be appended first. The early return then skips the second
                // onInk and invalidate below.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    stroke = null
                    history.add(current)
                    onInk(ink())
                    invalidate()
                    // Strokes are reported in the 0.6-aspect frame OneStrokeRitual judges.
                    if (oneStroke) onStrokeComplete(OneStrokeRitual.fromCanvas(listOf(current.toList()), width.toDouble() / height))
                    return true
                }
            }
            // It falls through to onInk, so listeners see the dropped stroke gone.
            MotionEvent.ACTION_CANCEL -> stroke = null
            else -> return true
        }
        // Reached after a down, a move or a cancel: report all ink and redraw.
        onInk(ink())
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipRect(0, 0, width, height)
        canvas.drawColor(0xFFE9DCBC.toInt())
        // Largest 0.6-aspect box that fits. In a 300x800 view, w = 300 and h = 500, so the box
        // spans y 150..650. In a 600x800 view, w = 480 and h = 800, so it spans x 60..540.
        val w = minOf(width.toFloat(), height * 0.6f)
        val h = w / 0.6f
        box.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        full.set(0f, 0f, width.toFloat(), height.toFloat())
        val image = original
        // The original shows only when it is asked for and a drawable was loaded; otherwise the
        // guide strokes are drawn.
        if (showOriginal && image != null) {
            image.setBounds(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt())
            image.draw(canvas)
        } else {
            // Without a step all strokes are equally faint; with one, done strokes are darker,
            // the current one bold and later ones faintest.
            guide.forEachIndexed { index, points ->
                paint.color = when {
                    guideStep < 0 -> 0x66B0352A
                    index == guideStep -> 0xFFB0352A.toInt()
                    index < guideStep -> 0x99B0352A.toInt()
                    else -> 0x26B0352A
                }
                // Widths scale with the box, so the look stays the same at any view size.
                paint.strokeWidth = w * if (index == guideStep) 0.03f else 0.018f
                canvas.drawPath(path(points, box), paint)
            }
            // getOrNull draws no bright point when the step is -1 or past the last stroke.
            guide.getOrNull(guideStep)?.let { points ->
                val p = along(points, guideProgress)
                paint.style = Paint.Style.FILL
                paint.color = 0xFFFFC94A.toInt()
                canvas.drawCircle(box.left + p.x.toFloat() * box.width(), box.top + p.y.toFloat() * box.height(), w * 0.03f, paint)
                // Restores STROKE so the ink paths below are outlines, not filled.
                paint.style = Paint.Style.STROKE
            }
        }
        paint.color = if (charged) 0xFFD9A441.toInt() else 0xFF21150F.toInt()
        paint.strokeWidth = w * 0.022f
        // Each stroke is smoothed by RitualGeometry.smooth and then mapped to the whole view, not
        // the guide box.
        ink().forEach { canvas.drawPath(path(RitualGeometry.smooth(it), full), paint) }
    }

    /**
     * Maps 0..1 points into rect; the first point starts the path and the rest join it with
     * straight lines.
     */
    private fun path(points: List<InkPoint>, rect: RectF) = Path().apply {
        points.forEachIndexed { i, p ->
            val x = rect.left + p.x.toFloat() * rect.width()
            val y = rect.top + p.y.toFloat() * rect.height()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
    }

    // The point at a fraction of the stroke's length.
    private fun along(points: List<InkPoint>, fraction: Float): InkPoint {
        // Walks the segment lengths. For points (0,0), (0.3,0), (0.3,0.4) at fraction 0.5: left =
        // 0.35, which passes the 0.3 segment and leaves 0.05, then t = 0.05 / 0.4 = 0.125 gives
        // (0.3, 0.05). Zero-length segments are skipped, and a single point returns itself.
        val lengths = points.zipWithNext { a, b -> hypot(b.x - a.x, b.y - a.y) }
        var left = lengths.sum() * fraction.coerceIn(0f, 1f)
        points.zipWithNext().forEachIndexed { i, (a, b) ->
            if (left <= lengths[i] && lengths[i] > 0.0) {
                val t = left / lengths[i]
                return InkPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
            }
            left -= lengths[i]
        }
        return points.last()
    }
}
