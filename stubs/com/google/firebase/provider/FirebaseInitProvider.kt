// Stand-in for Firebase's start-up provider (not served here): Android creates it from the
// manifest before Application.onCreate, and it hands the application context to Remote Config.
package com.google.firebase.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        FirebaseRemoteConfig.start(context!!.applicationContext)
        return false
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
