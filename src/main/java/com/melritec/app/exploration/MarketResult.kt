/*
 * Pairs a MarketState with an event string and a ritual flag.
 */
package com.melritec.app.exploration

data class MarketResult(val state: MarketState, val event: String, val ritual: Boolean = false)
