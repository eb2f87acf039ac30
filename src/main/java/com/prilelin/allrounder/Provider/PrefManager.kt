/*
 * Stores string values by key in the app's private preferences file, written asynchronously
 * through apply.
 */
package com.prilelin.allrounder.Provider

import android.content.Context

class PrefManager(context: Context) {
    private val pref = context.getSharedPreferences("com.prilelin.allrounder", Context.MODE_PRIVATE)

    fun setString(key: String, value: String) {
        pref.edit().putString(key, value).apply()
    }
}
