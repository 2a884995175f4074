package com.priberio.engking

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import com.priberio.engking.ui.theme.LearnEnglishTheme
import com.priberio.engking.viewModel.EnglishViewModel

/**
 * The activity's content: the view model comes from the activity's default factory, which is Hilt's.
 */
@Composable
fun App() {
    val viewModel: EnglishViewModel = viewModel()
    LearnEnglishTheme {
        ScreenMain(viewModel)
    }
}
