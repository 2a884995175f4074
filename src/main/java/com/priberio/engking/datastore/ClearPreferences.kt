/*
 * Removes every stored preference from the mutable preferences being edited.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearPreferences() {
    clear()
}
