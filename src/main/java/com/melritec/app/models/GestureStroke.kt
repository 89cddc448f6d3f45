/*
 * Wraps the list of GesturePoint values that make up one stroke.
 */
package com.melritec.app.models

data class GestureStroke(val points: List<GesturePoint>)
