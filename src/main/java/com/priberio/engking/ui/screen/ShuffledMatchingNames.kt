/*
 * Lists every local media name, keeps those matching the goal under the current word scope, and
 * returns them in random order.
 */
package com.priberio.engking.ui.screen

import android.content.Context
import androidx.compose.runtime.State
import com.priberio.engking.localmedia.LocalMediaLoader

internal suspend fun shuffledMatchingNames(
    context: Context,
    goal: LearningGoal,
    wordScope: State<String>,
): List<String> = LocalMediaLoader
    .getAllNames(context)
    .filter { name ->
        name.matchesLearningGoalFileName(
            context,
            goal,
            wordScope.value,
        )
    }
    .shuffled()
