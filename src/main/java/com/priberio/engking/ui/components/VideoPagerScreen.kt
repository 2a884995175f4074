/*
 * Shows a list of videos in a vertical pager where only the page on screen may play, and reports
 * viewing activity to LocalUsageStats and LocalLearningPrefs. Each page keeps its own play state
 * and a once-per-second loop that counts played seconds. That loop records a view at 1 second and
 * an effective view at 5 seconds. A lifecycle observer pauses the visible page when the app goes
 * to the background and resumes it on return, but only if it was playing. Over each video the page
 * draws a tag line and a cleaned, glossed subtitle: the tag combines a word parsed from the file
 * name with sentence vocabulary hits, filtered by a rank cap for the learning goal.
 */
package com.priberio.engking.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController

import com.priberio.engking.datastore.LocalLearningPrefs
import com.priberio.engking.datastore.LocalUsageStats
import com.priberio.engking.localmedia.LocalMediaLoader
import com.priberio.engking.localmedia.WordGlossCatalog
import com.priberio.engking.ui.video.VideoItem
import com.priberio.engking.ui.video.VideoPlayerWithSubtitles
import com.priberio.engking.vocab.SentenceVocabularyProfile
import com.priberio.engking.vocab.VocabularyCatalog

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// VideoPagerScreen：竖向分页视频播放列表
// 核心功能：
//   1. VerticalPager 实现上下滑动切换视频
//   2. 仅当前可见页播放；应用进入后台时暂停，回到前台时恢复
//   3. 记录会话、浏览、播放时长及播放/暂停切换（LocalUsageStats）
//   4. 叠加层渲染：组合标签（词库等级 + 句中词汇 · 学习目标词库名）+ 字幕释义 + 暂停指示图标
// ---------------------------------------------------------------------------
@Composable
fun VideoPagerScreen(
    navController: NavHostController,
    videoItems: List<VideoItem>,
    pagerState: PagerState,
    learningGoalId: String,
    learningGoalLabel: String,
    learningProgressId: String = learningGoalId
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Stays null until the first page is tracked, so the first recorded view is never counted as a
    // swipe.
    var lastTrackedPage by remember { mutableStateOf<Int?>(null) }

    // ──────────────────────────────────────────────────────────────────────
    //  首次进入时：记录会话开始 + 上传学习数据
    // ──────────────────────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition, and forces an upload so a new session
        // starts from fresh summary data.
        LocalUsageStats.recordSessionStart(context)
        LocalUsageStats.uploadLearningSummaryIfNeeded(context, force = true)
    }

    // ──────────────────────────────────────────────────────────────────────
    //  页面切换：跟踪新视频的浏览行为
    // ──────────────────────────────────────────────────────────────────────
    LaunchedEffect(pagerState.currentPage, videoItems) {
        val currentPage = pagerState.currentPage
        // getOrNull returns early on an empty list or an out-of-range page, and lastTrackedPage is
        // then left unchanged.
        val currentItem = videoItems.getOrNull(currentPage) ?: return@LaunchedEffect
        val previousPage = lastTrackedPage
        // The id is the last path segment of the URI, the same rule used for the marks in the tick
        // loop.
        val videoId = currentItem.videoUri.substringAfterLast("/")

        // 记录视频浏览历史（recordPageView）
        LocalUsageStats.recordPageView(
            context,
            videoId,
            isSwipe = previousPage != null && previousPage != currentPage
        )
        LocalUsageStats.uploadLearningSummaryIfNeeded(context)
        // Updated only after recording, so the next run compares against the page just reported.
        lastTrackedPage = currentPage
    }

    // ──────────────────────────────────────────────────────────────────────
    //  VerticalPager：竖向滑动容器
    //  pagerState.currentPage 是"当前可见页"
    //  用于判断该页是否可播放视频
    // ──────────────────────────────────────────────────────────────────────
    VerticalPager(
        state = pagerState,
        pageSpacing = 0.dp
    ) { page ->
        // ── 每页的本地状态 ──
        var isPlaying by remember(page) { mutableStateOf(pagerState.currentPage == page) }
        // State keyed by page survives recomposition of that page, so each view flag below fires
        // at most once while the page's state is remembered.
        var showPauseIcon by remember(page) { mutableStateOf(false) }
        var hasTrackedViewed by remember(page) { mutableStateOf(false) }
        var hasTrackedEffectiveView by remember(page) { mutableStateOf(false) }
        var playbackSeconds by remember(page) { mutableStateOf(0) }
        // Set only by ON_PAUSE on the visible playing page and cleared by ON_RESUME, so a video
        // the user paused stays paused after returning.
        var wasPlayingBeforeBackground by remember(page) { mutableStateOf(false) }

        // ── 页面切换逻辑：判断该页是否应该播放 ──
        LaunchedEffect(pagerState.currentPage == page) {
            // 仅当前可见页允许播放；其他页面暂停
            isPlaying = pagerState.currentPage == page
            if (pagerState.currentPage == page) {
                showPauseIcon = false  // 新页面初始不显示暂停指示符
            } else {
                // Only the seconds are reset when the page leaves view; hasTrackedViewed and
                // hasTrackedEffectiveView are kept, so returning to a page does not record its
                // view again.
                playbackSeconds = 0  // 非当前页重置播放秒数
            }
        }

        // ── 生命周期监听 ──
        // 当前可见页在进入后台时记录"是否原本在播"，确保进入前台时能正确恢复。
        DisposableEffect(lifecycleOwner, page) {
            // The lambda reads pagerState and the delegated states when an event arrives, so it
            // sees current values rather than those at registration.
            val observer = LifecycleEventObserver { _, event ->
                val isCurrentPage = pagerState.currentPage == page
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> {
                        if (!isCurrentPage || !isPlaying) return@LifecycleEventObserver
                        // 记录进入后台前的播放状态，供 ON_RESUME 时恢复
                        wasPlayingBeforeBackground = true
                        isPlaying = false
                        showPauseIcon = false
                    }

                    Lifecycle.Event.ON_RESUME -> {
                        if (!isCurrentPage || !wasPlayingBeforeBackground) return@LifecycleEventObserver
                        isPlaying = true
                        wasPlayingBeforeBackground = false
                    }

                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer when the page or owner changes keeps observers from piling up
            // across recompositions.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // ── 播放时长追踪：每秒递增 ──
        // 生命周期：当前页且正在播放时每秒递增；播放 1s 记录 view，播放 5s 记录 effective view（每页各一次）
        LaunchedEffect(pagerState.currentPage == page, isPlaying) {
            // Restarts whenever visibility or isPlaying changes, which cancels the pending delay,
            // so a partial second before a toggle is not counted. While paused, the loop still
            // ticks and reports isPlaying as false.
            while (pagerState.currentPage == page) {
                val wasPlaying = isPlaying
                delay(1000)  // 每秒 tick
                // The state is captured before the delay, so a second counts only if playback was
                // on when it began. For example, five uninterrupted ticks give 1, 2, 3, 4, 5: the
                // view is marked after the first tick and the effective view after the fifth.
                if (wasPlaying) playbackSeconds++
                // 记录全局播放时长（recordPlaybackTick）
                LocalUsageStats.recordPlaybackTick(context, isPlaying)
                LocalUsageStats.uploadLearningSummaryIfNeeded(context)
                // 每页：播放 1s 记录一次 view（计入学习进度）
                if (isPlaying && !hasTrackedViewed && playbackSeconds >= 1) {
                    val videoId = videoItems[page].videoUri.substringAfterLast("/")
                    LocalUsageStats.markViewed(context, videoId)
                    // Learning progress is stored under learningProgressId, which defaults to
                    // learningGoalId.
                    LocalLearningPrefs.markViewed(context, learningProgressId, videoId)
                    LocalUsageStats.uploadLearningSummaryIfNeeded(context, force = true)
                    hasTrackedViewed = true
                }
                // 每页：播放 5s 记录一次有效观看
                if (isPlaying && !hasTrackedEffectiveView && playbackSeconds >= 5) {
                    val videoId = videoItems[page].videoUri.substringAfterLast("/")
                    LocalUsageStats.markEffectiveView(context, videoId)
                    LocalUsageStats.uploadLearningSummaryIfNeeded(context, force = true)
                    hasTrackedEffectiveView = true
                }
            }
        }

        // ── 内容渲染区 ──
        // Box 覆盖整页，包含：
        //   1. 视频播放器（VideoPlayerWithSubtitles）
        //   2. 透明点击层（用于切换播放/暂停）
        //   3. 顶部标签（词库等级 + 句中词汇 · 学习目标词库名）
        //   4. 字幕释义
        //   5. 暂停指示图标（暂停时显示）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            val item = videoItems[page]
            // 句子词汇 profile
            val vocabularyProfile = item.vocabularyProfile
            val cardVocab = cardVocabularyInfo(item)

            // ── 字幕文本清理 ──
            // noSquare = 去除 [ ] 内容及空括号；cleaned1 = 去除引号与多余标点
            val noSquare = Regex("\\[.*?]")
                .replace(LocalMediaLoader.loadSubtitlePureText(LocalContext.current, item.videoUri), "")
                .replace("- ()", "")
                .replace("-()", "")
                .replace("()", "")
            val cleaned1 = noSquare.replace(Regex("[\"“”]"), "")
                .replace(Regex("。[）)]"), "）")
                .replace("...", "")
                .replace("……", "")
                .replace(".(", "(")
                .replace(".（", "（")
                .replace("，)", ")")
                .replace("，）", "）")
                .trim()
            // 将 "word. (中文)" 格式转换为 "word (中文)."（标点移到括号之后）
            val processedText = Regex("(\\b\\w+)([.,!?;:])(\\s*\\([^\\)]*\\))")
                .replace(cleaned1) { matchResult ->
                    matchResult.groupValues[1] + matchResult.groupValues[3] + matchResult.groupValues[2]
                }
            // 去除末尾逗号
            val displaySub = processedText.replace(Regex(",\\s*$"), "")
            // glossSentence：由 WordGlossCatalog 生成带释义的句子
            val glossedSubtitle = WordGlossCatalog.glossSentence(context, displaySub)

            // ── 视频播放器（带字幕）──
            VideoPlayerWithSubtitles(
                videoUri = item.videoUri,
                subtitleUri = item.subtitleUri,
                isPlaying = isPlaying,
                onPlayStateChanged = {
                    isPlaying = it
                    scope.launch {
                        LocalUsageStats.recordPlayStateToggle(context, it)
                        LocalUsageStats.uploadLearningSummaryIfNeeded(context)
                    }
                    if (it) showPauseIcon = false
                }
            )

            // ── 透明点击层：全页可点击，切换播放/暂停 ──
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        val wasPlaying = isPlaying
                        val newState = !wasPlaying
                        isPlaying = newState
                        // Tapping while playing pauses and shows the play icon; tapping while
                        // paused plays and hides it.
                        showPauseIcon = wasPlaying  // 暂停时显示播放三角图标
                        scope.launch {
                            LocalUsageStats.recordPlayStateToggle(context, newState)
                            LocalUsageStats.uploadLearningSummaryIfNeeded(context)
                        }
                    },
                contentAlignment = Alignment.Center  // 字幕释义居中
            ) {
                // ── 顶部标签：先显示当前视频对应的词库等级，后面依次跟上句中词汇 ──
                if (cardVocab != null || vocabularyProfile.hits.isNotEmpty()) {
                    val learnedTagWords = buildLearningTagWords(
                        cardVocab?.word,
                        vocabularyProfile,
                        learningGoalId
                    )
                    // Falls back to learningGoalLabel when there is no word or the catalog has no
                    // level for it.
                    val currentVocabTag = cardVocab?.word?.let { word ->
                        VocabularyCatalog.firstLevelForWord(context, word)?.name
                            ?: learningGoalLabel
                    } ?: learningGoalLabel
                    // For example, with level name X, tag words "apple / eat" and goal label L,
                    // this shows "X词  apple / eat  · L池".
                    Text(
                        text = "${currentVocabTag}词  $learnedTagWords  · ${learningGoalLabel}池",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 14.dp, top = 18.dp, end = 14.dp)
                            .fillMaxWidth()
                            .background(
                                color = Color.White.copy(alpha = 0.82f),
                                shape = RoundedCornerShape(18.dp)
                            )
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = Color(0xFF242424),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 18.sp
                    )
                }

                // ── 字幕释义（居中，offset y=-40dp 使其略高于中心）──
                Text(
                    text = glossedSubtitle,
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .offset(y = (-40).dp),
                    color = Color.Black,
                    fontSize = 26.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp
                )

                // ── 暂停指示图标（暂停时显示）──
                if (showPauseIcon) {
                    // Uses the same -40dp offset as the subtitle, so the icon sits over the
                    // subtitle's center.
                    Box(
                        modifier = Modifier
                            .offset(y = (-40).dp)
                            .size(100.dp)
                            .background(
                                color = Color.Black.copy(alpha = 0.16f),
                                shape = CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.PlayArrow,
                            contentDescription = "Play",
                            modifier = Modifier
                                .size(54.dp)
                                .offset(x = 2.dp),
                            tint = Color.White.copy(alpha = 0.88f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Parses a word from the file name. "clip_12_ice_cream_3.mp4?x=1" loses its query and extension to
 * give "clip_12_ice_cream_3"; the group then captures "ice_cream_3", the trailing "_3" is dropped,
 * and underscores become spaces, giving "ice cream". A name with no dot becomes "" and yields
 * null.
 */
private fun cardVocabularyInfo(item: VideoItem): CardVocabularyInfo? {
    // 从文件名中提取英文词汇，文件名形如 前缀_编号_英文词汇.mp4（词汇末尾的 _编号 会被去除）
    val filename = item.videoUri
        .substringAfterLast("/")
        .substringBefore("?")
        .substringBeforeLast(".", "")
    // The prefix class is greedy and lowercase-only, so with several "_digits_" segments the last
    // one followed by text is chosen, and a prefix with uppercase letters yields null.
    val englishWord = Regex("^[a-z0-9_]+_\\d+_(.+)$")
        .find(filename)
        ?.groupValues
        ?.getOrNull(1)
        ?.replace(Regex("_\\d+$"), "")
        ?.replace('_', ' ')
        ?.takeIf { it.isNotBlank() }
        ?: return null
    return CardVocabularyInfo(word = englishWord)
}

private fun buildLearningTagWords(
    targetWord: String?,
    vocabularyProfile: SentenceVocabularyProfile,
    learningGoalId: String
): String {
    // Lowercased so it can be compared with the hit words, which are lowercased too.
    val target = targetWord
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotBlank() }
    val maxRank = maxRankForLearningGoal(learningGoalId)
    // Keeps the order of hits and drops any hit above the goal's rank cap, as well as blanks,
    // repeats and the target word itself, then takes at most four. For example, with target
    // "Apple", goal "middle_school" (cap 2) and hits apple rank 1, eat rank 2 and run rank 8, the
    // result is "apple / eat".
    val learned = vocabularyProfile.hits
        .asSequence()
        .filter { hit -> maxRank == null || hit.rank <= maxRank }
        .map { it.word.lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() && it != target }
        .distinct()
        .take(4)
        .toList()
    // Returns an empty string when there is no target and no hit passes the filters.
    return listOfNotNull(target)
        .plus(learned)
        .joinToString(" / ")
}

/**
 * Gives each known goal id a rank cap, rising by one in the listed order; any other id returns
 * null, which turns off rank filtering.
 */
private fun maxRankForLearningGoal(learningGoalId: String): Int? = when (learningGoalId) {
    "primary" -> 1
    "middle_school" -> 2
    "high_school" -> 3
    "cet4" -> 4
    "cet6" -> 5
    "postgraduate" -> 6
    "ielts_toefl" -> 7
    "gre_gmat_sat" -> 8
    else -> null
}
