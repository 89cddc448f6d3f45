/*
 * Holds one tutorial step: its prompt, expected gesture and confirmation text.
 */
package com.melritec.app.ui.screens

data class TutorialStep(
    val prompt: String,
    val expectedGesture: String,
    val confirmation: String,
)
