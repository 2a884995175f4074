/*
 * Loads each named video together with its subtitle text, and keeps the video only when the
 * subtitle has no active sensitive word and is not a template sentence.
 */
package com.priberio.engking.ui.screen

import android.content.Context
import android.util.Log
import com.priberio.engking.localmedia.LocalMediaLoader
import com.priberio.engking.localmedia.containsSensitiveWord
import com.priberio.engking.ui.video.VideoItem

internal suspend fun safeVideos(
    batch: List<String>,
    context: Context,
    activeSensitiveWords: Set<String>,
): List<VideoItem> = batch.mapNotNull { name ->
    val video = LocalMediaLoader.loadVideo(context, name)
    val subtitle = LocalMediaLoader.loadSubtitleText(context, name)

    // Either check alone is enough to drop the video.
    if (containsSensitiveWord(subtitle, activeSensitiveWords) || subtitle.isTemplateSentence()) {
        Log.d("SensitiveFilter", "Filtered video: $name")
        null
    } else video
}
