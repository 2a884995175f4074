/*
 * The single activity that hosts the Compose UI, marked as a Hilt entry point so the composed
 * content can use injected dependencies.
 */
package com.priberio.engking

import android.os.Bundle

import androidx.activity.compose.setContent

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
                App()
        }
    }
}
