package com.midador.svitlo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalTime
import java.time.ZoneId

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

val POWER_STATUS_KEY = booleanPreferencesKey("power_status")

fun nowKiev(): LocalTime = LocalTime.now(ZoneId.of("Europe/Kyiv"))
