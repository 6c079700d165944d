/*
 * Provides one preferences DataStore per process, named by AUTH_DATA_STORE_NAME and reachable from
 * any Context, plus the string key that holds the JWT.
 */
package com.obnetor.xfanmanga.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = AUTH_DATA_STORE_NAME)

private const val AUTH_DATA_STORE_NAME = "auth_prefs"

internal val KEY_JWT = stringPreferencesKey("jwt")
