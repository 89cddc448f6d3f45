package com.melritec.app.exploration

/**
 * Rate limits of the spoken feedback. A new route hint or event key goes through at once; the same
 * one again only after a pause. Times are in milliseconds of SystemClock.elapsedRealtime.
 */
class MarketFeedback {
    private var lastContact: Long? = null
    private var lastHint: String? = null
    private var hintAt = 0L
    private var lastKey: String? = null
    private var lastWorld: MarketState? = null
    private var keyAt = 0L

    /** True when a blocked step should be reported: at most once per CONTACT_PAUSE while pushing on. */
    fun contact(blocked: Boolean, now: Long): Boolean {
        if (!blocked) return false
        if (lastContact?.let { now - it < CONTACT_PAUSE } == true) return false
        lastContact = now
        return true
    }

    /** True when the hint should be spoken: a changed hint at once, the same one after NAVIGATION_PAUSE. */
    fun navigation(hint: String, now: Long): Boolean {
        if (hint == lastHint && now - hintAt < NAVIGATION_PAUSE) return false
        lastHint = hint
        hintAt = now
        return true
    }

    /**
     * True when the event may play. The same key in an unchanged world repeats only after
     * EVENT_PAUSE, or AUTOMATIC_PAUSE for prompts the player did not ask for.
     */
    fun allow(key: String, world: MarketState, now: Long, automatic: Boolean): Boolean {
        if (key == lastKey && world == lastWorld && now - keyAt < if (automatic) AUTOMATIC_PAUSE else EVENT_PAUSE) return false
        lastKey = key
        lastWorld = world
        keyAt = now
        return true
    }

    /** A new beacon starts with its first hint spoken. */
    fun resetNavigation() {
        lastHint = null
    }

    fun reset() {
        lastContact = null
        lastKey = null
        lastWorld = null
        resetNavigation()
    }

    companion object {
        const val CONTACT_PAUSE = 3000L
        const val NAVIGATION_PAUSE = 6000L
        const val EVENT_PAUSE = 1500L
        const val AUTOMATIC_PAUSE = 6000L
    }
}
