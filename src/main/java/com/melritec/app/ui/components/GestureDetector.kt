/*
 * Turns raw pointer input into named gesture callbacks through two stacked pointerInput handlers.
 * The first watches the Initial pass for the highest number of fingers pressed at once, and
 * reports two- and three-finger taps on release. The second handles one-finger gestures in one of
 * three modes: recording a point trace, zone taps, or long-press, swipe, tap and double-tap
 * detection. Tap timing state lives in that second handler's coroutine scope and carries over from
 * one gesture to the next. The handler restarts whenever traceModeEnabled or zonesEnabled changes,
 * which resets that state.
 */
package com.melritec.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.melritec.app.models.GesturePoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max

fun Modifier.gestureDetector(
    onGesture: (String) -> Unit,
    traceModeEnabled: Boolean = false,
    onTrace: (List<GesturePoint>) -> Unit = {},
    onLongPressStart: () -> Unit = {},
    onLongPressEnd: () -> Unit = {},
    onLongPressCancel: () -> Unit = {},
    zonesEnabled: Boolean = false,
    onZonePreview: (String) -> Unit = {},
    onZoneTap: (String) -> Unit = {}
): Modifier = composed {
    // Both pointerInput blocks have keys that leave out the callbacks, so they are not restarted
    // when a callback changes; reading through these State holders makes a running block call the
    // newest lambda.
    val currentOnGesture = rememberUpdatedState(onGesture)
    val currentOnTrace = rememberUpdatedState(onTrace)
    val currentOnLongPressStart = rememberUpdatedState(onLongPressStart)
    val currentOnLongPressEnd = rememberUpdatedState(onLongPressEnd)
    val currentOnLongPressCancel = rememberUpdatedState(onLongPressCancel)
    val currentOnZonePreview = rememberUpdatedState(onZonePreview)
    val currentOnZoneTap = rememberUpdatedState(onZoneTap)

    // Taps with two or three fingers are seen on the Initial pass. Once a second finger is down
    // the events are consumed, so the detector below cancels instead of reading a tap or a hold.
    Modifier.pointerInput(Unit) {
        awaitEachGesture {
            var fingers = 0
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // The counter keeps the peak, not the current count: if two fingers go down and
                // then lift one by one, fingers stays 2 and two_finger_tap fires when the last one
                // lifts. Movement is not checked, so a two-finger drag is reported the same way.
                fingers = max(fingers, event.changes.count { it.pressed })
                if (fingers > 1) event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
            // A single-finger gesture leaves fingers at 1 and reports nothing here; it is left to
            // the handler below.
            if (fingers == 2) currentOnGesture.value("two_finger_tap")
            else if (fingers >= 3) currentOnGesture.value("three_finger")
        }
    }
    .pointerInput(traceModeEnabled, zonesEnabled) {
        // The scope outlives each gesture, so a delayed tap job launched in one gesture can still
        // fire after the next gesture has begun.
        coroutineScope {
            var tapJob: Job? = null
            var lastTapTime = 0L
            var lastTapPosition = Offset.Zero
            // Both distances are converted to pixels once per handler start, using the density at
            // that moment.
            val tapSlop = 25.dp.toPx()
            val swipeThreshold = 50.dp.toPx()

            try {
                awaitEachGesture {
                    // Read inside each gesture, so the double-tap window follows the current view
                    // configuration.
                    val tapThreshold = viewConfiguration.doubleTapTimeoutMillis

                    // 手势开始
                    val down = awaitFirstDown()
                    val startPos = down.position

                    // 点位轨迹录制模式下
                    if (traceModeEnabled) {
                        val points = mutableListOf<GesturePoint>()
                        points.add(
                            GesturePoint(
                                x = startPos.x,
                                y = startPos.y,
                                timestamp = down.uptimeMillis
                            )
                        )
                        var lastPos = startPos

                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first change in the event is followed, so extra fingers do
                            // not add points.
                            val change = event.changes.first()

                            if (!change.pressed) {
                                // 抬起：只剩一个点时，用最后位置闭合
                                if (points.size <= 1) {
                                    points.add(
                                        GesturePoint(
                                            x = change.position.x,
                                            y = change.position.y,
                                            timestamp = change.uptimeMillis,
                                            pointerId = change.id.value
                                        )
                                    )
                                }
                                // The list handed over always holds at least two points, because
                                // the block above adds the lift point when only the down point was
                                // recorded.
                                currentOnTrace.value(points)
                                break
                            }

                            val dx = change.position.x - lastPos.x
                            val dy = change.position.y - lastPos.y
                            val dist = kotlin.math.sqrt(dx * dx + dy * dy)

                            // Spacing is measured from the last recorded point, not the last
                            // event. Two 3 px moves give 3 px and then 6 px from lastPos, so the
                            // second move is recorded.
                            if (dist >= 5f) {
                                points.add(
                                    GesturePoint(
                                        x = change.position.x,
                                        y = change.position.y,
                                        timestamp = change.uptimeMillis,
                                        pointerId = change.id.value
                                    )
                                )
                                lastPos = change.position
                            }
                        }

                        // A tap still waiting for its double-tap window is dropped once a trace
                        // finishes.
                        tapJob?.cancel()
                        tapJob = null
                        return@awaitEachGesture
                    }

                    // 区域手势模式下显示预览
                    if (zonesEnabled) {
                        // The preview fires on touch-down with the zone where the finger landed,
                        // before the zone of the lift is known.
                        currentOnZonePreview.value(zoneNameForOffset(startPos.x, startPos.y))
                    }

                    // 区域手势模式下点击
                    if (zonesEnabled) {
                        // A null result means the gesture was cancelled, for example when the
                        // pointer was consumed, and no zone tap is produced.
                        val up = waitForUpOrCancellation()
                        if (up != null) {
                            val tapRegion = zoneNameForOffset(up.position.x, up.position.y)
                            if (tapRegion != null) {
                                val now = up.uptimeMillis
                                val relativeTime = now - lastTapTime
                                val isNearLastPosition = abs(up.position.x - lastTapPosition.x) <= tapSlop &&
                                    abs(up.position.y - lastTapPosition.y) <= tapSlop
                                // A second lift inside the window and within tapSlop counts as a
                                // double tap. For example, with a 300 ms window, ups at 1000 and
                                // 1200 give relativeTime 200, so the pending single call is
                                // cancelled and onZoneTap fires once, right away, with the second
                                // zone.
                                if (relativeTime in 1..tapThreshold && isNearLastPosition) {
                                    tapJob?.cancel()
                                    tapJob = null
                                    lastTapTime = 0L
                                    currentOnZoneTap.value(tapRegion)
                                } else {
                                    lastTapTime = now
                                    lastTapPosition = up.position
                                    tapJob?.cancel()
                                    // A single zone tap is held back for the whole window so that
                                    // a following tap can still replace it.
                                    tapJob = launch {
                                        delay(tapThreshold)
                                        currentOnZoneTap.value(tapRegion)
                                        // Resetting afterwards means the next tap starts a new
                                        // pair instead of pairing with this one.
                                        lastTapTime = 0L
                                    }
                                }
                            }
                        }
                        return@awaitEachGesture
                    }

                    // 处理长按
                    fun isLongPressAllowed(position: Offset) =
                        !zonesEnabled ||
                            zoneNameForOffset(position.x, position.y)?.let { region ->
                                region == "中"
                            } == true

                    // The start callback fires on touch-down, before it is known whether a hold
                    // follows. One of the end or cancel callbacks below closes it, depending on
                    // how the gesture turns out.
                    if (isLongPressAllowed(startPos)) {
                        currentOnLongPressStart.value()
                    }

                    // 等待长按或抬起
                    val isLongPress = awaitLongPressOrCancellation(down.id) != null

                    // 检测长按
                    if (isLongPress) {
                        // 等待松开
                        var endPos = startPos
                        // After the hold, events are read until the finger lifts, and endPos keeps
                        // the last position seen.
                        while (true) {
                            val endEvent = awaitPointerEvent()
                            val endChange = endEvent.changes.first()
                            endPos = endChange.position
                            if (!endChange.pressed) break
                        }
                        val dx = endPos.x - startPos.x
                        val dy = endPos.y - startPos.y
                        // A hold that travelled more than swipeThreshold is reported as cancelled,
                        // not ended.
                        if (kotlin.math.sqrt(dx * dx + dy * dy) > swipeThreshold) {
                            // The hold is reported if either its start or its end point allows a
                            // long press.
                            if (isLongPressAllowed(startPos) || isLongPressAllowed(endPos)) {
                                currentOnLongPressCancel.value()
                            }
                        } else {
                            if (isLongPressAllowed(startPos) || isLongPressAllowed(endPos)) {
                                currentOnLongPressEnd.value()
                            }
                        }
                        return@awaitEachGesture
                    }

                    // 未触发长按
                    if (isLongPressAllowed(startPos)) {
                        // This cancel uses the same check on startPos as the start call, so each
                        // start raised for a quick press gets its cancel.
                        currentOnLongPressCancel.value()
                    }

                    // 最后一次事件中的抬起指针；仍按下说明手势被取消
                    val upChange = currentEvent.changes.firstOrNull { it.id == down.id }
                    // A missing or still-pressed change means the gesture ended without a lift of
                    // the first finger, so it produces nothing.
                    if (upChange == null || upChange.pressed) {
                        return@awaitEachGesture
                    }

                    val dx = upChange.position.x - startPos.x
                    val dy = upChange.position.y - startPos.y
                    val dist = kotlin.math.sqrt(dx * dx + dy * dy)
                    if (dist > swipeThreshold) {
                        // Screen y grows downward, so positive dy maps to "down". For example, dx
                        // = -60 and dy = -10 give about -170.5°, which becomes 189.5° after adding
                        // 360, so the swipe is "left".
                        val angle = atan2(dy, dx)
                        val angleDeg = ((angle * 180 / PI) + 360) % 360

                        // Branches are tried in order, so an angle of exactly 45° or 135° falls
                        // into the earlier branch.
                        val direction = when {
                            angleDeg in 315.0..360.0 || angleDeg in 0.0..45.0 -> "right"
                            angleDeg in 45.0..135.0 -> "down"
                            angleDeg in 135.0..225.0 -> "left"
                            else -> "up"
                        }

                        currentOnGesture.value(direction)
                        return@awaitEachGesture
                    }

                    // 非移动状态
                    val now = upChange.uptimeMillis
                    // lastTapTime starts at 0 and is reset after each double tap, so a lone tap
                    // always takes the else branch. With a 300 ms window, ups at 5000 and 5200
                    // differ by 200 and give double_tap.
                    if (now - lastTapTime < tapThreshold) {
                        tapJob?.cancel()
                        tapJob = null
                        lastTapTime = 0L
                        currentOnGesture.value("double_tap")
                    } else {
                        lastTapTime = now
                        tapJob?.cancel()
                        tapJob = launch {
                            delay(tapThreshold)
                            // The check drops the delayed tap if a later tap or a double tap has
                            // changed lastTapTime in the meantime.
                            if (lastTapTime == now) currentOnGesture.value("tap")
                        }
                    }
                }
            } finally {
                // Cancelling here stops a pending tap from firing after the handler restarts or
                // leaves the composition.
                tapJob?.cancel()
            }
        }
    }
}

/**
 * The zone under a point of the gesture area: the middle third of both axes is "center", the rest
 * goes to the nearer side, with the top as "ahead" and the bottom as "behind".
 */
private fun PointerInputScope.zoneNameForOffset(x: Float, y: Float): String {
    // The values run from -0.5 to 0.5 around the middle of the area. For example, in a 600×900
    // area the point (100, 450) gives dx ≈ -0.33 and dy = 0.
    val dx = x / size.width - 0.5f
    val dy = y / size.height - 0.5f
    return when {
        abs(dx) < 1f / 6 && abs(dy) < 1f / 6 -> "center"
        // When |dx| equals |dy| outside the middle, the point falls through to the vertical names.
        abs(dx) > abs(dy) -> if (dx < 0) "left" else "right"
        else -> if (dy < 0) "ahead" else "behind"
    }
}
