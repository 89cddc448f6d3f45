/*
 * A stroke point at x and y, with pressure defaulting to 0.5.
 */
package com.melritec.app.interaction

data class InkPoint(val x: Double, val y: Double, val pressure: Double = 0.5)
