/*
 * Bundles a market state with a distance moved and a blocked flag.
 */
package com.melritec.app.exploration

data class MotionResult(val state: MarketState, val moved: Double, val blocked: Boolean)
