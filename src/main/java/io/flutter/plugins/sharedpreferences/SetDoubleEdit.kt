/*
 * Writes one double into a DataStore preferences edit, replacing any value already stored under
 * that key.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun setDoubleEdit(
  key: Preferences.Key<Double>,
  doubleValue: Double,
  preferences: MutablePreferences
) {
  preferences[key] = doubleValue
}
