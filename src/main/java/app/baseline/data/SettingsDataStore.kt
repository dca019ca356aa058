package app.baseline.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

private val stores = mutableMapOf<String, DataStore<Preferences>>()

/** The app's preferences file, read and written by [SettingsStore]; one store per file. */
val Context.settingsDataStore: DataStore<Preferences>
    get() = synchronized(stores) {
        val file = applicationContext.preferencesDataStoreFile("settings")
        // DataStore allows only one active instance per file in a process. Keying the cache by
        // path hands every context the same store.
        stores.getOrPut(file.path) { PreferenceDataStoreFactory.create { file } }
    }
