/*
 * Carries one sentence's text together with its integer index, and both are required.
 */
package com.melritec.app.models

data class SentenceEventData(val text: String, val index: Int)
