/*
 * Groups a list of GestureStroke values into one writing sample, keeping their list order.
 */
package com.melritec.app.models

data class GestureWritingSample(val strokes: List<GestureStroke>)
