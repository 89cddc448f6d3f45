/*
 * No-argument action that calls onReadScript with the stored world's id on each call.
 */
package com.melritec.app.ui.screens

import com.melritec.app.models.WorldScript

private class HomeScreenReadScriptAction(
    private val onReadScript: (worldId: String) -> Unit,
    private val world: WorldScript
) : Function0<Unit> {
    override fun invoke(): Unit {
        onReadScript(world.id)
    }
}
