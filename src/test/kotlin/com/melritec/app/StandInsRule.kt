package com.melritec.app

import com.melritec.app.services.APIClient
import org.junit.rules.ExternalResource
import standins.StandIns

/** Starts the stand-in servers before the app and stops them after; the app's client starts signed out. */
class StandInsRule(private val start: Boolean = true) : ExternalResource() {
    override fun before() {
        StandIns.stop()
        APIClient.clearToken()
        if (start) StandIns.start()
    }

    override fun after() = StandIns.stop()
}
