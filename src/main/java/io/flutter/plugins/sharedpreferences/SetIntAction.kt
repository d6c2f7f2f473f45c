/*
 * Stores an integer under a string key in the preferences DataStore. It uses a Long-typed key, so
 * the full 64-bit value is kept, and applies the value through setIntEdit inside a suspending
 * edit.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

internal suspend fun setIntAction(
  plugin: SharedPreferencesPlugin,
  key: String,
  intValue: Long
) {
  var intKey: Preferences.Key<Long> = longPreferencesKey(key)
  plugin.context
    .sharedPreferencesDataStore
    .edit { preferences: MutablePreferences ->
      setIntEdit(intKey, intValue, preferences)
    }
}
