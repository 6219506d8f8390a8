// Stand-in for Firebase Remote Config (not served by any registry here): it reads the in-app defaults XML
// for real; there is no server, so fetched values never arrive and the defaults stay in force.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    var settings: FirebaseRemoteConfigSettings? = null
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    /** Reads a `<defaultsMap>` of `<entry><key/><value/></entry>` from res/xml, as the library does. */
    fun setDefaultsAsync(xmlResId: Int) {
        // the library takes its context from FirebaseApp; this stand-in takes the running application's
        val parser = ActivityThread.currentApplication().resources.getXml(xmlResId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { defaults[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
    }

    /** No server to reach: nothing is fetched or activated. */
    fun fetchAndActivate(): Boolean = false

    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
