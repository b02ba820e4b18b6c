/*
 * Sets up Firebase analytics and Remote Config for the whole process before the Koin container
 * starts. It keeps them, and the running Application, in companion fields that other code reaches
 * statically. The logging helpers turn a screen or a button press into a standard Firebase event,
 * and they do nothing while analytics is unset. checkIfUpdateNeeded fetches and activates Remote
 * Config, compares a remote minimum version with this build, and calls one of two callbacks on the
 * main thread. If Remote Config is unset, it calls neither. It reads instance, so it must only run
 * after onCreate has finished.
 */
package com.gardeto.installer

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.gardeto.installer.di.appModule
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import java.util.UUID

/**
 * The app's preferences store, where EverConnect keeps invites and install sites.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "installer")

class InstallerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        configureAnalytics()
        configureRemoteConfig()
        startKoin {
            androidLogger()
            androidContext(this@InstallerApplication)
            modules(appModule)
        }
        // instance is assigned last, after Koin starts. checkIfUpdateNeeded reads
        // instance.mainExecutor, so calling it before this line throws
        // UninitializedPropertyAccessException.
        InstallerApplication.instance = this
    }

    private fun configureAnalytics() {
        InstallerApplication.analytics = Firebase.analytics
        val eventParameters = Bundle().apply {
            // A new random session id is made on each process start and is attached to every event
            // until the process ends.
            putString("session_id", UUID.randomUUID().toString())
            putString("device_id", Build.DEVICE)
            putString("app_version", "1.0.0")
        }
        InstallerApplication.analytics?.setDefaultEventParameters(eventParameters)
    }

    private fun configureRemoteConfig() {
        InstallerApplication.remoteConfig = Firebase.remoteConfig
        // Defaults come from the bundled XML resource, and get calls return them until a fetched
        // config has been activated.
        InstallerApplication.remoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)
        val configSettings = remoteConfigSettings {
            // A fetch within an hour of the last successful one is served from cache, so a restart
            // inside that hour sees the same values.
            minimumFetchIntervalInSeconds = 3600L
        }
        InstallerApplication.remoteConfig?.setConfigSettingsAsync(configSettings)
    }

    companion object {
        private const val OLDEST_COMPATIBLE_VERSION_KEY = "oldestCompatibleVersion"
        private const val UPDATE_URL_KEY = "updateUrl"
        /**
         * Lazy, so the name is looked up once. Here javaClass resolves against the companion
         * object, so the tag is that object's simple name.
         */
        private val TAG: String by lazy { javaClass.simpleName }
        private var analytics: FirebaseAnalytics? = null
        private var remoteConfig: FirebaseRemoteConfig? = null
        lateinit var instance: InstallerApplication

        /**
         * Sends a SCREEN_VIEW event. classType is used only for its runtime class name, so any
         * instance, such as the calling screen, will do.
         */
        fun logScreen(screenName: String, classType: Any) {
            val params = Bundle()
            with (params) {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, classType.javaClass.simpleName)
            }
            analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
        }

        /**
         * Sends SELECT_CONTENT with the button's id and label. It also sends the same screen
         * fields as logScreen, so both kinds of event can be grouped by screen.
         */
        fun logButton(itemId: String, buttonName: String, screenName: String, classType: Any) {
            val params = Bundle()
            with (params) {
                putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
                putString(FirebaseAnalytics.Param.ITEM_NAME, buttonName)
                putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, classType.javaClass.simpleName)
            }
            analytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
        }

        fun checkIfUpdateNeeded(needsUpdateHandler: (updateUrl: String) -> Unit,
                                noUpdatesHandler: () -> Unit) {
            // When remoteConfig is null the chain stops here and neither handler runs. The
            // listener runs on the application's main executor, so handlers may update UI state
            // directly.
            remoteConfig?.fetchAndActivate()?.addOnCompleteListener(instance.mainExecutor) { task ->
                if (task.isSuccessful) {
                    // The result only says whether newly fetched values were activated. It is
                    // logged, and the comparison below uses whatever values are active, fetched
                    // now or earlier.
                    val activated = task.result
                    Log.d(TAG, "Config params updated: $activated")
                    // Example: a remote value of 17 makes 16 < 17 true, so needsUpdateHandler gets
                    // the URL. A value of 16 or less goes to noUpdatesHandler.
                    val oldestCompatibleVer = remoteConfig?.getLong(OLDEST_COMPATIBLE_VERSION_KEY) ?: 1L
                    Log.d(TAG, "Config OLDEST_COMPATIBLE_VERSION_KEY: $oldestCompatibleVer")
                    val forwardUpdateUrl = remoteConfig?.getString(UPDATE_URL_KEY) ?: "https://test.appvendor.example/install/app-release.apk"
                    Log.d(TAG, "Config UPDATE_URL_KEY: $forwardUpdateUrl")
                    // An update is required when this build is older than the oldest compatible version
                    if (16L < oldestCompatibleVer) {
                        needsUpdateHandler.invoke(forwardUpdateUrl)
                    } else {
                        noUpdatesHandler.invoke()
                    }
                } else {
                    // A failed fetch, offline for one, asks for no update, so the app goes on.
                    Log.d(TAG,"Config params fetch failed.")
                    noUpdatesHandler.invoke()
                }
            }
        }
    }
}
