/*
 * Builds the home screen, where the user picks a learning goal and swipes through short videos
 * chosen for that goal. Home reads the selected goal, the word scope and the viewed-item history
 * from LocalLearningPrefs. It also joins a built-in word set with the sensitive words exposed by
 * LocalSensitiveConfig, and rebuilds the video list whenever any of these inputs change. Candidate
 * names are screened in batches by safeVideos, then passed, minus items already viewed, to
 * VideoPagerScreen. Goal and scope changes are written back to the preferences and reach the
 * screen again only through their flows. The helpers at the end parse a rank and a word out of a
 * media file name and test them against a goal.
 */
package com.priberio.engking.ui.screen

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.priberio.engking.Routes
import com.priberio.engking.datastore.LocalLearningPrefs
import com.priberio.engking.datastore.LocalSensitiveConfig
import com.priberio.engking.ui.components.BottomNavigationBar
import com.priberio.engking.ui.components.VideoPagerScreen
import com.priberio.engking.ui.video.VideoItem
import com.priberio.engking.viewModel.EnglishViewModel
import com.priberio.engking.vocab.VocabularyCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Goals in chip order. The third argument counts 1 through 8 in the same order as the file-name
 * prefixes ranked in mediaWordInfo, so a goal's number is the highest file rank it admits. The
 * last goal has no number and turns strictVocabulary off, so matchesLearningGoalFileName and
 * matchesLearningGoal accept every name for it.
 */
private val learningGoals: List<LearningGoal> = listOf(
    LearningGoal("primary", "小学", 1),
    LearningGoal("middle_school", "初中", 2),
    LearningGoal("high_school", "高中", 3),
    LearningGoal("cet4", "四级", 4),
    LearningGoal("cet6", "六级", 5),
    LearningGoal("postgraduate", "考研", 6),
    LearningGoal("ielts_toefl", "雅思/托福", 7),
    LearningGoal("gre_gmat_sat", "GRE/GMAT/SAT", 8),
    LearningGoal("free_native", "自由母语级", null, strictVocabulary = false)
)

/**
 * Home shows its pager only while canPlayContent is true. When canPlayContent is false, the
 * sensitive-word sync and the video load are skipped as well, and the placeholder text is empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Home(
    navController: NavHostController,
    viewModel: EnglishViewModel,
    canPlayContent: Boolean = true
) {
    // 获取上下文
    val context = LocalContext.current
    // 协程作用域
    val scope = rememberCoroutineScope()
    // 放到 remember 里，只创建一次
    val sensitiveWordSet = remember {
        // Local words that are always part of the filter, whether or not the network list is
        // enabled. Being a set, the repeated entries collapse into one.
        mutableStateSetOf(
            "((", "（（", "('", ").(", "&amp;", "(...)", ")(", "VPN", "vpn", "Nord VPN",
            "/", "", "hacking", "illegal hacking", "naked",
            "New York Times", "纽约时报", ")(", "）（", ")（", "）(", "(（", "([", "&nbsp;", ""
        )
    }

    // The version flow starts at 0 until the stored value arrives. Below, it is only written to
    // the log.
    val currentVersion = LocalSensitiveConfig.getLocalVersion(context)
    val localVersion by currentVersion.collectAsState(initial = 0)

    val sensitiveEnabledFlow = LocalSensitiveConfig.getEnabled(context)
    val enabled by sensitiveEnabledFlow.collectAsState(initial = true)


    // collectAsState with no initial value works only on a StateFlow, so this list has a current
    // value from the first frame.
    val sensitiveWordsFlow = LocalSensitiveConfig.sensitiveWordsFlow
    val networkWords by sensitiveWordsFlow.collectAsState()

    // When enabled, the network words are added to the local set; when disabled, only the local
    // set is used. Because this is keyed on both inputs, a new network list or a toggle produces a
    // new set, and that restarts the video load below.
    val updatedWords = remember(enabled, networkWords) {
        if (enabled) networkWords + sensitiveWordSet
        else sensitiveWordSet
    }
    // 适用视频列表
    val videoItemList = remember { mutableStateListOf<VideoItem>() }
    // Decides which placeholder text shows while the list is still empty.
    var isLoadingVideos by remember { mutableStateOf(false) }
    val initialGoal = learningGoals.first()
    val selectedGoalId by LocalLearningPrefs.selectedGoalIdFlow(context, initialGoal.id)
        .collectAsState(initial = initialGoal.id)
    // An id that no goal matches, such as a stale stored value, falls back to the first goal
    // rather than failing.
    val selectedGoal = learningGoals.firstOrNull { it.id == selectedGoalId } ?: initialGoal
    // The State object is kept as well as its value because shuffledMatchingNames takes the State
    // itself.
    val wordScopeState = LocalLearningPrefs.wordScopeFlow(context).collectAsState(initial = LocalLearningPrefs.WORD_SCOPE_NEW)
    val wordScope by wordScopeState
    val scrollState = rememberScrollState()
    // Viewed history is kept per goal and per scope. It is read and cleared under the goal id
    // joined to the scope value with an underscore, so switching scope does not reuse another
    // scope's history.
    val learningProgressId = "${selectedGoal.id}_$wordScope"

    // The page count lambda reads the snapshot list, so the pager grows as each batch is appended.
    val pagerState = rememberPagerState(initialPage = 0) { videoItemList.size }
    var isLeavingHome by remember { mutableStateOf(false) }

    // Runs each time Home enters composition, so coming back from another tab clears the flag that
    // hid the pager.
    LaunchedEffect(Unit) {
        isLeavingHome = false
        LocalSensitiveConfig.loadWordsFromLocal(context)
    }

    // The sync runs on IO as a child of this effect. It starts only when content may play, and it
    // is cancelled if canPlayContent changes while it runs.
    LaunchedEffect(canPlayContent) {
        if (canPlayContent) {
            launch(Dispatchers.IO) {
                syncSensitiveConfig(context)
            }
        }
    }
    // Logging only; nothing else depends on this effect.
    LaunchedEffect(localVersion, enabled, updatedWords) {
        Log.d("Syncgood1", "Local version: $localVersion, enabled: $enabled")
        Log.d("Syncgood1", "Sensitive words count: ${updatedWords.size}")

    }

    // Restarts whenever playability, the word filter, the goal or the scope changes. Clearing the
    // list first means videos from the previous inputs never stay on screen while the new ones
    // load.
    LaunchedEffect(canPlayContent, updatedWords, selectedGoal.id, wordScope) {
        videoItemList.clear()
        if (!canPlayContent || selectedGoal.kind == "custom") return@LaunchedEffect

        isLoadingVideos = true

        // The history is read once with first(), so items marked viewed during this load do not
        // filter the batches that come after.
        val viewedItemIds = LocalLearningPrefs.viewedItemIdsFlow(context, learningProgressId).first()

        val allNames = withContext(Dispatchers.IO) {
            shuffledMatchingNames(context, selectedGoal, wordScopeState)
        }

        val allGoalVideos = mutableListOf<VideoItem>()
        // Names are checked 24 at a time, and each safe batch is shown straight away. For example,
        // 50 names give the slices 0–23, 24–47 and 48–49.
        val batchSize = 24
        for (start in 0 until allNames.size step batchSize) {
            val end = minOf(start + batchSize, allNames.size)
            val batch = allNames.slice(start until end)

            val safeBatch = withContext(Dispatchers.IO) {
                safeVideos(batch, context, updatedWords)
            }

            allGoalVideos += safeBatch
            videoItemList += safeBatch.filter { it.learningItemId() !in viewedItemIds }
        }

        // Every safe video was already viewed. The history for this goal and scope is cleared, and
        // the whole set is offered again in a new random order instead of showing the empty
        // message.
        if (videoItemList.isEmpty() && allGoalVideos.isNotEmpty() && viewedItemIds.isNotEmpty()) {
            LocalLearningPrefs.clearViewed(context, learningProgressId)
            videoItemList += allGoalVideos.shuffled()
        }

        isLoadingVideos = false
    }
    Scaffold(
        topBar = {
            // 顶部标题栏：背景白色
            TopAppBar(
                title = { Text("") },
                actions = {
                    if (selectedGoal.strictVocabulary) {
                        // The scope switch appears only for strict goals, because non-strict goals
                        // pass every file name whatever the scope.
                        LearningScopeSwitch(
                            selectedScope = wordScope,
                            onScopeChange = { scope.launch { LocalLearningPrefs.setWordScope(context, it) } }
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        bottomBar = {
            BottomNavigationBar(navController) { route ->
                if (route != Routes.Home.route) {
                    // Hides the pager before navigating away from Home. It is set back to false
                    // when Home is composed again.
                    isLeavingHome = true
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(Color(0xFAFAFAFA)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The chip row takes the remaining width and scrolls sideways, since nine chips do not
            // fit on a narrow screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .horizontalScroll(scrollState),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Empty box that adds a start inset before the first chip inside the scrolling
                    // row.
                    Box(modifier = Modifier.padding(start = 5.dp))
                    learningGoals.forEach { goal ->
                        val selected = selectedGoal == goal
                        // A click only writes the goal to preferences. The chip becomes selected
                        // once selectedGoalIdFlow emits the new id, and that emission also
                        // restarts the video load.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                scope.launch { setSelectedGoal(context, goal) }
                            },
                            label = { Text(goal.label) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.White,
                                labelColor = Color(0xFF565656),
                                selectedContainerColor = Color(0xFFFFF0C2),
                                selectedLabelColor = Color(0xFF4A3A12)
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = selected,
                                borderColor = Color(0xFFE0E0E0),
                                selectedBorderColor = Color(0xFFF1B91F)
                            )
                        )
                    }
                }

            }

            // With the custom kind, the static ladder demo replaces the pager. Otherwise the pager
            // needs playable content, no pending navigation away, and at least one loaded video.
            // If any of these is missing, the text shows nothing when playback is blocked, a
            // loading message while loading, and a no-match message after loading.
            if (selectedGoal.kind == "custom") {
                CustomWordLadderDemo()
            } else if (canPlayContent && !isLeavingHome && videoItemList.isNotEmpty()) {
                // 视频显示区域或播放器
                // 视频 Pager
                VideoPagerScreen(
                    navController = navController,
                    videoItems = videoItemList,
                    pagerState = pagerState,
                    learningGoalId = selectedGoal.id,
                    learningGoalLabel = selectedGoal.label,
                    learningProgressId = learningProgressId
                )
            } else {
                // 默认占位
                Text(
                    if (!canPlayContent) "" else if (isLoadingVideos) "加载${selectedGoal.label}词汇..." else "当前${selectedGoal.label}严格控词下暂无匹配句子",
                    modifier = Modifier.padding(top = 18.dp),
                    color = Color.Gray
                )
            }

        }

    }
}

/**
 * A two-option pill that reports the chosen scope constant through onScopeChange. It does not keep
 * its own state, so the highlight follows the stored scope passed in as selectedScope.
 */
@Composable
private fun LearningScopeSwitch(selectedScope: String, onScopeChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFF0F0F0), RoundedCornerShape(999.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // matchesLearningGoalFileName treats any value other than WORD_SCOPE_NEW as WORD_SCOPE_ALL.
        LearningScopeSwitchItem("全部", selectedScope == LocalLearningPrefs.WORD_SCOPE_ALL) { onScopeChange(LocalLearningPrefs.WORD_SCOPE_ALL) }
        LearningScopeSwitchItem("新词", selectedScope == LocalLearningPrefs.WORD_SCOPE_NEW) { onScopeChange(LocalLearningPrefs.WORD_SCOPE_NEW) }
    }
}

/**
 * A radius of 999.dp exceeds half the height, so both ends are fully rounded. Only the selected
 * item gets a white background and a semibold label.
 */
@Composable
private fun LearningScopeSwitchItem(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Color.White else Color.Transparent, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) Color(0xFF242424) else Color(0xFF777777),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Fixed sample sentences for one word at rising levels; nothing here reads preferences or data.
 */
@Composable
private fun CustomWordLadderDemo() {
    val ladder = listOf(
        "小学句" to "I upload a photo.",
        "初中句" to "Can you upload this photo for me?",
        "高中句" to "You need to upload your homework before Friday.",
        "大学句" to "Students are required to upload their assignments online.",
        "自由句" to "The upload failed because the file was too large."
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("自定义词：upload", color = Color(0xFF242424), fontSize = 22.sp)
        Text("目标词固定，其他词按等级逐步放开。滑得快就升一级，看不懂就退一级。", color = Color.Gray, fontSize = 14.sp)
        ladder.forEach { (level, sentence) ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                tonalElevation = 1.dp,
                shadowElevation = 1.dp
            ) {
                Box(modifier = Modifier.padding(14.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(level, color = Color(0xFF6B5DD3), fontSize = 14.sp)
                        Text(sentence, color = Color(0xFF242424), fontSize = 20.sp)
                    }
                }
            }
        }
    }
}

/**
 * Uses the last path segment of the URI as the viewed-history key. For example, a URI ending in
 * /cet4_12_apple.mp4 gives cet4_12_apple.mp4.
 */
private fun VideoItem.learningItemId(): String = videoUri.substringAfterLast("/")

/**
 * True when the trimmed text starts with one of four fixed opening phrases; leading and trailing
 * spaces are ignored.
 */
internal fun String.isTemplateSentence(): Boolean {
    val sentence = trim()
    return sentence.startsWith("This sentence includes ") ||
        sentence.startsWith("The report discusses ") ||
        sentence.startsWith("The article mentions ") ||
        sentence.startsWith("This word is ")
}

/**
 * Non-strict goals and goals without a rank accept everything, while names that cannot be parsed
 * are rejected. A name is also rejected when its file rank is above the goal, or when the catalog
 * places the word at a different rank than the file does. A word missing from the catalog keeps
 * its file rank. For example, with the goal ranked 5 and a catalog rank of 4 for
 * cet4_12_apple.mp4, the new-word scope rejects the file (4 is not 5) and the all scope accepts it
 * (4 ≤ 5).
 */
internal fun String.matchesLearningGoalFileName(
    context: Context,
    goal: LearningGoal,
    wordScope: String
): Boolean {
    if (!goal.strictVocabulary) return true
    val maxRank = goal.maxRank ?: return true
    val media = mediaWordInfo() ?: return false
    if (media.fileRank > maxRank) return false
    val firstLevel = VocabularyCatalog.firstLevelForWord(context, media.word)
    val actualRank = firstLevel?.rank ?: media.fileRank
    if (actualRank != media.fileRank) return false
    return when (wordScope) {
        LocalLearningPrefs.WORD_SCOPE_NEW -> actualRank == maxRank
        else -> actualRank <= maxRank
    }
}

/**
 * The rank is read from a prefix at the start of the receiver string itself. The word is read from
 * the file stem: the text after the last slash and before any query, minus its extension. A name
 * with no dot has an empty stem and gives null.
 */
private fun String.mediaWordInfo(): MediaWordInfo? {
    val name = substringAfterLast("/").substringBefore("?")
    val stem = name.substringBeforeLast(".", "")
    val fileRank = when {
        startsWith("primary_") -> 1
        startsWith("middle_school_") -> 2
        startsWith("high_school_") -> 3
        startsWith("cet4_") -> 4
        startsWith("cet6_") -> 5
        startsWith("postgraduate_") -> 6
        startsWith("ielts_toefl_") -> 7
        startsWith("gre_gmat_sat_") -> 8
        else -> Int.MAX_VALUE
    }
    if (fileRank == Int.MAX_VALUE) return null
    // The pattern needs a lowercase prefix, then an underscore, digits and an underscore, then at
    // least one more character. For example, cet4_0012_give_up_2 captures give_up_2.
    val match = Regex("""^[a-z0-9_]+_\d+_(.+)$""").find(stem) ?: return null
    // A trailing underscore and number are dropped, and the remaining underscores become spaces.
    // For example, give_up_2 becomes "give up". A result that is only blank space is rejected on
    // the next line.
    val word = match.groupValues.getOrNull(1)?.replace(Regex("""_\d+$"""), "")?.replace('_', ' ') ?: return null
    if (word.isBlank()) return null
    return MediaWordInfo(fileRank, word)
}

/**
 * Checks the item's vocabulary profile rather than its file name. The profile must have at least
 * one hit and no unknown words, and its hardest rank must not exceed the goal's rank.
 */
private fun VideoItem.matchesLearningGoal(goal: LearningGoal): Boolean {
    if (!goal.strictVocabulary) return true
    val maxRank = goal.maxRank ?: return true
    val profile = vocabularyProfile
    if (profile.hits.isEmpty()) return false
    if (profile.unknownWords.isNotEmpty()) return false
    return profile.hardestRank <= maxRank
}
