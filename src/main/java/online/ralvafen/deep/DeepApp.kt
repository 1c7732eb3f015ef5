/*
 * Holds the app-wide API client and call manager, both made on first use, and keeps the running
 * Application in a static field so code without a Context can reach them.
 */
package online.ralvafen.deep

import android.app.Application
import online.ralvafen.deep.call.CallManager
import online.ralvafen.deep.data.ApiClient

class DeepApp : Application() {
    // Created on first use, so the settings (system properties deep.api.url, deep.token) are read then.
    val api by lazy { ApiClient(System.getProperty("deep.api.url") ?: BuildConfig.API_BASE_URL, System.getProperty("deep.token").orEmpty()) }
    val callManager by lazy { CallManager(this, api) }

    override fun onCreate() {
        super.onCreate()
        // Set before any activity is created; getInstance called before this point throws, because
        // the lateinit field is still unset.
        instance = this
    }

    companion object {
        private lateinit var instance: DeepApp

        fun getInstance(): DeepApp = instance
    }
}
