/*
 * Links a GestureSpec to the next scene id, with optional feedback narration text.
 */
package com.melritec.app.models

data class SceneTransition(val gesture: GestureSpec, val nextSceneId: String, val feedbackNarration: String? = null)
