package com.melritec.app

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.melritec.app.services.APIClient
import org.junit.rules.ExternalResource
import standins.StandIns

/** Starts the stand-in servers before the app and stops them after; the app's client starts signed out and its view models with this test's Application. */
class StandInsRule(private val start: Boolean = true) : ExternalResource() {
    override fun before() {
        StandIns.stop()
        APIClient.clearToken()
        // Android view models are made by a static factory that would keep the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the first test's files folder as its root.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        if (start) StandIns.start()
    }

    override fun after() = StandIns.stop()
}
