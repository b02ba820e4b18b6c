// Stand-in for Firebase Analytics (not served here): logs each event with its parameters and the
// default parameters under the tag "FirebaseAnalytics" instead of sending it.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    private var defaults = Bundle()

    fun setDefaultEventParameters(parameters: Bundle?) {
        defaults = parameters ?: Bundle()
    }

    fun logEvent(name: String, params: Bundle?) {
        val all = Bundle(defaults).apply { params?.let { putAll(it) } }
        Log.i("FirebaseAnalytics", "$name ${all.keySet().sorted().associateWith { all.getString(it) }}")
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
        const val SELECT_CONTENT = "select_content"
    }
}
