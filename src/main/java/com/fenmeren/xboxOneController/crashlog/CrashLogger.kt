/*
 * Sends a message to the Firebase Crashlytics log through its shared instance.
 */
package com.fenmeren.xboxOneController.crashlog

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashLogger {
    companion object {
        fun log(msg: String) {
            FirebaseCrashlytics.getInstance().log(msg)
        }
    }
}
