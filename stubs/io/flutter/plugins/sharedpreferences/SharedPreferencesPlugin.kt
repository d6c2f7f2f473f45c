// Stand-in for the shared-preferences plugin (outside code): of it the bundled preference writes use
// only its application context, and the context's preferences DataStore below.
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

class SharedPreferencesPlugin(val context: Context)

// DataStore allows one instance a file, so each file's store is made once.
private val dataStores = HashMap<File, DataStore<Preferences>>()

/** The app's preferences DataStore, kept in its files directory. */
val Context.sharedPreferencesDataStore: DataStore<Preferences>
  get() {
    val file = File(filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
    return synchronized(dataStores) {
      dataStores.getOrPut(file) { PreferenceDataStoreFactory.create { file } }
    }
  }
