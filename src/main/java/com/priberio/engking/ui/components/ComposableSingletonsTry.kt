package com.priberio.engking.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is held in one field, so every use shares a single instance instead of building a
 * new one.
 */
internal object ComposableSingletonsTry {
  // Cache all singleton nested @Composable lambdas within this file-level class
  @JvmField
  val lambda1644577450: @Composable RowScope.() -> Unit = {
        Text("Edit Profile")
      }

  @JvmField
  val lambda1928230622: @Composable RowScope.() -> Unit = {
        Text("Message")
      }

  @JvmField
  val lambda52931457: @Composable RowScope.() -> Unit = {
        Text("Follow")
      }
}
