// Stand-in for Firebase Crashlytics (not served by any registry here): log lines go to Android's log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(msg: String) {
        Log.i("Crashlytics", msg)
    }

    companion object {
        private val shared = FirebaseCrashlytics()
        fun getInstance() = shared
    }
}
