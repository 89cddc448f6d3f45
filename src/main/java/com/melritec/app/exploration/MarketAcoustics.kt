/*
 * Computes stereo gains for ambient market places from a field snapshot. Each place gets a
 * left/right pair at indices 2·i and 2·i+1, and places that are not heard stay at zero.
 */
package com.melritec.app.exploration

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object MarketAcoustics {
    fun gains(snap: FieldSnapshot): DoubleArray {
        // Only the nearest place is heard, plus the beacon and a nearby river
        val audible = NightMarket.places.sortedBy { NightMarket.distance(snap.state, it) }.take(1).map { it.id }.toSet()
        // Left/right gain pair per place
        val target = DoubleArray(10)
        NightMarket.places.forEachIndexed { index, place ->
            val selected = place.id == snap.beacon
            if (snap.prefs.ambience && (place.id in audible || selected || (place.id == "river" && NightMarket.distance(snap.state, place) < 8.0))) {
                // The tower is silenced once an ending is set, even when it is the beacon.
                if (place.id == "tower" && snap.state.ending != null) return@forEachIndexed
                val bearing = Math.toRadians(NightMarket.relativeBearing(snap.state, place))
                val pan = if (snap.prefs.spatialAudio) sin(bearing) else 0.0
                val distance = NightMarket.distance(snap.state, place)
                // For example, a beacon 4 units away gets 0.12 / (1 + 1) = 0.06 before the behind,
                // occlusion and speech cuts.
                var gain = (if (selected) 0.12 else 0.075) / (1.0 + distance * 0.25)
                if (cos(bearing) < 0.0) gain *= 0.65
                // Muffle when any point on the line of sight is not walkable
                val blocked = (1..8).any { step ->
                    !NightMarket.walkable(
                        snap.state.x + (place.x - snap.state.x) * step / 9.0,
                        snap.state.y + (place.y - snap.state.y) * step / 9.0,
                    )
                }
                if (blocked) gain *= 0.45
                if (snap.speech) gain *= 0.12
                // Equal-power pan: straight ahead gives pan 0 and √0.5·gain ≈ 0.707·gain per
                // channel, while pan 1 sends everything right.
                target[index * 2] = sqrt((1.0 - pan) / 2.0) * gain
                target[index * 2 + 1] = sqrt((1.0 + pan) / 2.0) * gain
            }
        }
        return target
    }
}
