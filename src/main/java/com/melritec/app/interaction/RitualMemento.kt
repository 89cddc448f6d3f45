/*
 * Bundles a pattern's drawn strokes with their score, assist flag and earnedAt time.
 */
package com.melritec.app.interaction

data class RitualMemento(
  val id: String,
  val name: String,
  val summary: String,
  val pattern: String,
  val strokes: List<List<InkPoint>>,
  val score: Int,
  val assisted: Boolean,
  val earnedAt: Long,
)
