/*
 * Copies the saved auth token into APIClient when the process starts, before any activity runs,
 * and logs the API base URL.
 */
package com.melritec.app

import android.app.Application
import android.util.Log
import com.melritec.app.services.APIClient

class WxgxApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Restore persisted auth token
        val prefs = getSharedPreferences("wxgx_session", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        // A null or empty saved string is skipped, so only a non-empty token is set.
        if (!token.isNullOrEmpty()) {
            APIClient.setToken(token)
            Log.d(TAG, "Restored auth token from preferences")
        }

        Log.d(TAG, "Initialized — API base: ${APIClient.getBaseUrl()}")
    }

    companion object {
        private const val TAG = "WxgxApplication"
    }
}
