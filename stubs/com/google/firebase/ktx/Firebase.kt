// Stand-in for Firebase's Kotlin entry point (Firebase is not served here): the object that the
// analytics and remote-config extension properties hang on.
package com.google.firebase.ktx

object Firebase
