// Stand-in for Firebase Remote Config (not served here): defaults come from an XML resource in
// Firebase's defaultsMap form; fetchAndActivate fetches the parameters as a JSON object from
// "config" under the backend stand-in's base URL (system property "installer.baseUrl") and
// activates them. Without that property the fetch fails.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.xmlpull.v1.XmlPullParser
import java.net.URL
import kotlin.concurrent.thread

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val values = mutableMapOf<String, String>()

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = context.resources.getXml(resourceId)
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "key" -> key = parser.nextText()
                "value" -> key?.let { values.putIfAbsent(it, parser.nextText()) }
            }
        }
        return Tasks.forResult(null)
    }

    /**
     * The settings are ignored, so no minimum fetch interval ever holds back a fetch, unlike
     * Firebase, which applies it.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        thread {
            try {
                val base = System.getProperty("installer.baseUrl") ?: error("no backend configured")
                val fetched = Json.parseToJsonElement(URL(URL(base), "config").readText()).jsonObject
                synchronized(values) { fetched.forEach { (k, v) -> values[k] = (v as JsonPrimitive).content } }
                // Every successful fetch gives true, unlike Firebase, which gives false when the
                // fetched values were already active.
                source.setResult(true)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    fun getLong(key: String): Long = synchronized(values) { values[key]?.toLongOrNull() ?: 0L }

    fun getString(key: String): String = synchronized(values) { values[key] ?: "" }

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        internal fun start(context: Context) {
            instance = FirebaseRemoteConfig(context)
        }

        fun getInstance(): FirebaseRemoteConfig = instance ?: error("FirebaseInitProvider has not run")
    }
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200L
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()
