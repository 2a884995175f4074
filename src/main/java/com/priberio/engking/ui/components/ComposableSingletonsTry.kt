/*
 * Holds three fixed button-label lambdas, each drawing one Text inside a RowScope, kept as static
 * fields so every caller shares the same instance.
 */
package com.priberio.engking.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTry {
  // Cache all singleton nested @Composable lambdas within this file-level class
  @JvmField
  val editProfileLabel: @Composable RowScope.() -> Unit = {
        Text("Edit Profile")
      }

  @JvmField
  val messageLabel: @Composable RowScope.() -> Unit = {
        Text("Message")
      }

  @JvmField
  val followLabel: @Composable RowScope.() -> Unit = {
        Text("Follow")
      }
}
