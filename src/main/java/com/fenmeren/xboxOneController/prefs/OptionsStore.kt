/*
 * Wraps SharedPreferences with typed getters and setters; each write opens its own editor and
 * calls apply(), so it is written asynchronously and reports no failure. Strings go through
 * saveString, where null deletes the key. Byte arrays go through putObject as Base64 text, which
 * getObject decodes when asked for a ByteArray.
 */
package com.fenmeren.xboxOneController.prefs

import android.content.SharedPreferences
import java.util.Base64

/**
 * The app's typed view of its shared preferences. Byte arrays are kept as Base64 strings.
 */
class OptionsStore(private val preferences: SharedPreferences) {

    fun getInt(key: String, defaultValue: Int = 0): Int = preferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun setInt(key: String, value: Int) = putInt(key, value)

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun getStringOrNull(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String) = saveString(key, value)

    /** A null value removes the key. */
    fun saveString(key: String, value: String?) {
        if (value == null) preferences.edit().remove(key).apply()
        else preferences.edit().putString(key, value).apply()
    }

    /**
     * Example: byteArrayOf(1) is saved as the string "AQ==", which getObject(key,
     * ByteArray::class.java) turns back into that one byte.
     */
    fun putObject(key: String, value: ByteArray) = saveString(key, Base64.getEncoder().encodeToString(value))

    /** Reads what putObject stored: a ByteArray, or else the string itself. */
    fun getObject(key: String, type: Class<*>): Any? {
        val stored = getStringOrNull(key) ?: return null
        // Any other type gets the raw stored string with no conversion; text that is not valid
        // Base64 makes decode throw IllegalArgumentException.
        return if (type == ByteArray::class.java) Base64.getDecoder().decode(stored) else stored
    }
}
