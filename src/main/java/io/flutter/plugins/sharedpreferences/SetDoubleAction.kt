/*
 * Stores a double under a string key in the plugin context's preferences DataStore. It builds a
 * typed double key and applies the value through setDoubleEdit inside a suspending edit
 * transaction.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun setDoubleAction(
  plugin: SharedPreferencesPlugin,
  key: String,
  doubleValue: Double
) {
  var doubleKey: Preferences.Key<Double> = doublePreferencesKey(key)
  plugin.context
    .sharedPreferencesDataStore
    .edit { preferences: MutablePreferences ->
      setDoubleEdit(doubleKey, doubleValue, preferences)
    }
}
