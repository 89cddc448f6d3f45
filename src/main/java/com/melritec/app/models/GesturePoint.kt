package com.melritec.app.models

/** One point of a traced gesture: position in pixels and time t in milliseconds. */
data class GesturePoint(val x: Double, val y: Double, val t: Double, val pointerId: Long = 0) {
    constructor(x: Float, y: Float, timestamp: Long, pointerId: Long = 0) :
        this(x.toDouble(), y.toDouble(), timestamp.toDouble(), pointerId)
}
