/*
 * Keeps one boolean opt-out flag in the app's private preferences file, using the application
 * context looked up on every read and write.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.content.SharedPreferences

/**
 * Helper class to manage the AppsFlyer opt-out flag in [SharedPreferences]
 */
class SharedPreferencesHelper {
    companion object {
        private const val OptOut = "APPS_FLYER_OPT_OUT_NEW"

        var appsFlyerOptOut: Boolean
            get() {
                val appContext = MainApplication.getAppContext()
                // Returns false when the key has never been written.
                return appContext.getSharedPreferences(
                    appContext.getString(R.string.main_sharedpref),
                    Context.MODE_PRIVATE
                ).getBoolean(OptOut, false)
            }
            set(value) {
                val appContext = MainApplication.getAppContext()
                val editor = appContext.getSharedPreferences(
                    appContext.getString(R.string.main_sharedpref),
                    Context.MODE_PRIVATE
                ).edit()
                editor.putBoolean(OptOut, value)
                // apply() updates memory at once and writes to disk in the background, so the
                // getter sees the new value immediately.
                editor.apply()
            }
    }
}
