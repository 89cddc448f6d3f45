/*
 * Enumerates the three scene phases: narrating, ready and transitioning.
 */
package com.melritec.app.interaction

enum class ScenePhase {
  NARRATING,
  READY,
  TRANSITIONING,
}
