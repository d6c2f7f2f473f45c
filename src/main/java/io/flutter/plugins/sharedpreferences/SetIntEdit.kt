/*
 * Writes one Long into a DataStore preferences edit, replacing any value already stored under that
 * key.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun setIntEdit(
  key: Preferences.Key<Long>,
  intValue: Long,
  preferences: MutablePreferences
) {
  preferences[key] = intValue
}
