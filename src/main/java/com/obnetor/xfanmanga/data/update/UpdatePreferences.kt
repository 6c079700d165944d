/*
 * Stores two update settings in a preferences DataStore: whether the beta channel is chosen, and
 * the date of the last automatic check. settingsFlow turns the stored boolean into an
 * UpdateSettings channel, and setChannel writes that boolean. shouldRunAutoCheck and
 * markAutoCheckCompleted compare and store the date as its ISO text, so callers check first and
 * mark only after a check completes.
 */
package com.obnetor.xfanmanga.data.update

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private const val UPDATE_DATA_STORE = "update_prefs"

/**
 * Every UpdatePreferences instance reads and writes the same store through this Context delegate.
 */
private val Context.updateDataStore by preferencesDataStore(name = UPDATE_DATA_STORE)

class UpdatePreferences(
    private val appContext: Context
) {
    private val keyBetaChannel = booleanPreferencesKey("prefer_beta_channel")
    private val keyLastAutoCheckDate = stringPreferencesKey("last_auto_check_date")

    val settingsFlow: Flow<UpdateSettings> = appContext.updateDataStore.data.map { preferences ->
        val preferBeta = preferences[keyBetaChannel] ?: false
        UpdateSettings(
            channel = if (preferBeta) UpdateChannel.Beta else UpdateChannel.Stable,
        )
    }

    suspend fun setChannel(channel: UpdateChannel) {
        appContext.updateDataStore.edit { preferences ->
            preferences[keyBetaChannel] = channel == UpdateChannel.Beta
        }
    }

    // The automatic check runs at most once per calendar day.
    suspend fun shouldRunAutoCheck(today: LocalDate): Boolean {
        val preferences = appContext.updateDataStore.data.first()
        // LocalDate.toString gives yyyy-MM-dd, so this compares calendar days; a missing key is
        // null, never equals the text, and so yields true.
        return preferences[keyLastAutoCheckDate] != today.toString()
    }

    suspend fun markAutoCheckCompleted(date: LocalDate) {
        appContext.updateDataStore.edit { preferences ->
            preferences[keyLastAutoCheckDate] = date.toString()
        }
    }
}
