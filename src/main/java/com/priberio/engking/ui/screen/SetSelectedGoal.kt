/*
 * Stores only the goal's id as the selected learning goal.
 */
package com.priberio.engking.ui.screen

import android.content.Context
import com.priberio.engking.datastore.LocalLearningPrefs

internal suspend fun setSelectedGoal(context: Context, goal: LearningGoal) {
    LocalLearningPrefs.setSelectedGoalId(context, goal.id)
}
