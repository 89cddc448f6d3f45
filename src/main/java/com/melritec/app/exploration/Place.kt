/*
 * Holds a named point at x and y, with a sound and a surface that defaults to "stone".
 */
package com.melritec.app.exploration

data class Place(
    val id: String,
    val name: String,
    val x: Double,
    val y: Double,
    val sound: String,
    val surface: String = "stone"
)
