/*
 * Models an app update's stages as a closed set of states; Available, Downloading and Ready carry
 * the UpdateArtifact, and Ready also holds its file.
 */
package com.melritec.app.update

import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object Current : UpdateState
    data class Available(val artifact: UpdateArtifact) : UpdateState
    data class Downloading(val artifact: UpdateArtifact, val percent: Int) : UpdateState
    data class Ready(val artifact: UpdateArtifact, val file: File) : UpdateState
    /**
     * The artifact defaults to null, so a failure can be reported without one.
     */
    data class Failed(val message: String, val artifact: UpdateArtifact? = null) : UpdateState
}
