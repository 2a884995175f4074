package com.priberio.engking.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 将 Context 的 DataStore 包装为单例，避免每次调用创建新实例
 */
private val Context.privacyConsentStore: DataStore<Preferences> by preferencesDataStore(
    name = "privacy_consent"
)

/**
 * 本地隐私协议同意状态管理
 * 封装 DataStore 操作，管理用户是否已同意隐私政策
 */
object LocalPrivacyConsent {
    /**
     * 隐私同意状态键
     */
    private val HAS_AGREED_PRIVACY_KEY = booleanPreferencesKey("has_agreed_privacy")

    /**
     * 获取同意状态的 Flow
     * @param context 上下文
     * @return 同意状态的 Flow，默认为 false
     */
    fun hasAgreedFlow(context: Context): Flow<Boolean> {
        // An absent key means consent was never saved, so it reads as false until saveAgreed runs;
        // collectors get a new value after each save.
        return context.applicationContext.privacyConsentStore.data.map { preferences ->
            preferences[HAS_AGREED_PRIVACY_KEY] ?: false
        }
    }

    /**
     * 获取同意状态
     * @param context 上下文
     * @return 同意状态，默认为 false
     */
    suspend fun hasAgreed(context: Context): Boolean {
        // first() takes a single snapshot and does not track later changes; use hasAgreedFlow to
        // observe updates.
        return context.applicationContext.privacyConsentStore.data.first()
            .let { it[HAS_AGREED_PRIVACY_KEY] ?: false }
    }

    /**
     * 保存同意状态
     * @param context 上下文
     * @param agreed 是否同意
     */
    suspend fun saveAgreed(context: Context, agreed: Boolean) {
        // edit suspends until the value is written to disk.
        context.applicationContext.privacyConsentStore.edit { preferences ->
            preferences[HAS_AGREED_PRIVACY_KEY] = agreed
        }
    }
}
