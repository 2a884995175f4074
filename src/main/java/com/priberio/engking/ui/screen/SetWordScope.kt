/*
 * Stores the given word scope string in the local learning preferences.
 */
package com.priberio.engking.ui.screen

import android.content.Context
import com.priberio.engking.datastore.LocalLearningPrefs

private suspend fun setWordScope(context: Context, nextScope: String) {
    LocalLearningPrefs.setWordScope(context, nextScope)
}
