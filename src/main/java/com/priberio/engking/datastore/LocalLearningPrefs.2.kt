package com.priberio.engking.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * 本地学习偏好，与应用内其它 DataStore 分文件存放。
 */
internal val Context.learningPrefsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "learning_prefs"
)
