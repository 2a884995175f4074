/*
 * Builds the account screen: a profile card with a masked phone number and usage stats, quick
 * actions, a menu of links and, while a user is signed in, logout and account deletion. My holds
 * all of the screen's mutable state: the masked phone, whether the dialog is shown, deletion
 * progress and the typed confirmation. It passes plain values and callbacks to private composables
 * that keep no state and only draw and forward clicks. Signed-in status comes only from whether
 * the masked phone is non-null, so logout and a successful deletion both switch the screen by
 * setting it to null. Deletion goes through the view model's deleteAccount callback, which must
 * clear the progress flag before the dialog can close again.
 */
package com.priberio.engking.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.priberio.engking.Routes
import com.priberio.engking.datastore.LocalUsageStats
import com.priberio.engking.datastore.UsageStats
import com.priberio.engking.ui.components.BottomNavigationBar
import com.priberio.engking.viewModel.EnglishViewModel
import com.parse.ParseUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Body text colour, shared by titles, stat values and the confirmation field's text.
 */
private val MyPrimaryText = Color(0xFF565656)
private val MyIconTint = Color(0xFF5E5E5E)
/**
 * Accent for the dialog's spinner, cursor, focused underline and enabled confirm label;
 * ListenNotesDisabled colours the confirm label while the typed text does not match.
 */
private val ListenNotesPrimary = Color(0xFFFABD00)
private val ListenNotesDisabled = Color(0xFFBDBDBD)

@Composable
fun My(navController: NavHostController, viewModel: EnglishViewModel) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Until the flow first emits, the profile card shows the zero values of a fresh UsageStats().
    val stats by LocalUsageStats.statsFlow(context).collectAsState(initial = UsageStats())
    // Read from ParseUser only on first composition because remember has no keys; afterwards only
    // this screen's setters change it, so a login made elsewhere shows up only when My is composed
    // again.
    var userPhone by remember { mutableStateOf(ParseUser.getCurrentUser()?.displayPhone()) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    var isDeletingAccount by remember { mutableStateOf(false) }
    var deleteConfirmInput by remember { mutableStateOf("") }
    // Recomputed on every recomposition, so clearing userPhone hides the account section and swaps
    // the second quick action in the same frame.
    val isLoggedIn = userPhone != null
    // The check is exact and case-sensitive with no trimming, so a trailing space keeps the
    // confirm button disabled.
    val canConfirmDelete = deleteConfirmInput == "注销"

    // Remembered against the scope and context so the same lambda is passed to both the quick
    // action and the logout card. userPhone is cleared first so the UI switches to logged-out at
    // once, and the toast does not wait for logOutParseUser to finish.
    val handleLogout: () -> Unit = remember(coroutineScope, context) {
        {
            userPhone = null
            coroutineScope.launch(Dispatchers.IO) {
                logOutParseUser()
            }
            Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
        }
    }

    // Always two tiles, and only the second depends on login: signed in, it is a route-less logout
    // tile flagged isLogout; signed out, it navigates to the login route.
    val quickActions = listOf(
        QuickAction("首页", "返回视频页", Icons.Outlined.Home, Routes.Home.route),
        if (isLoggedIn) {
            QuickAction("退出", "退出当前账号", Icons.AutoMirrored.Outlined.Logout, null, isLogout = true)
        } else {
            QuickAction("登录", "同步学习进度", Icons.AutoMirrored.Outlined.Login, Routes.Login.route)
        }
    )
    // Every entry is built with available = true and a route, so each MenuCard is enabled and
    // shows an arrow rather than the coming-soon badge.
    val menuEntries = listOf(
        MenuEntry("隐私协议", "查看英语王如何保护你的信息", Icons.Outlined.PrivacyTip, true, Routes.PrivacyPolicy.route),
        MenuEntry("服务条款", "查看英语王产品服务使用规则", Icons.AutoMirrored.Outlined.Article, true, Routes.TermsOfService.route),
        MenuEntry("意见提交", "告诉我们你的想法和问题", Icons.Outlined.Feedback, true, Routes.Feedback.route)
    )

    // The dialog is drawn outside the Scaffold, so it overlays the whole screen, bottom bar
    // included.
    Scaffold(
        bottomBar = { BottomNavigationBar(navController) },
        containerColor = Color(0xFFF6F6F6)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Receives the masked phone or null; null switches the subtitle to the slogan.
            item { ProfileHero(stats, userPhone) }
            item { SectionTitle("快捷管理") }
            // The same handleLogout is used by the logout tile and the logout card, so both follow
            // one path.
            item { QuickActionGrid(quickActions, navController, handleLogout) }
            item { SectionTitle("更多功能") }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The cards sit in one Column inside a single lazy item, so all three are
                    // composed together and not lazily.
                    menuEntries.forEach { entry -> MenuCard(entry, navController) }
                }
            }

            // Only signed-in users see the account section; a sign-out or deletion removes it at
            // the next recomposition.
            if (isLoggedIn) {
                item { SectionTitle("账号管理") }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both cards are disabled while a deletion is running, so neither the
                        // dialog can be reopened nor a logout started mid-request.
                        AccountDeleteCard(
                            enabled = !isDeletingAccount,
                            onClick = { showDeleteAccountDialog = true }
                        )
                        AccountLogoutCard(
                            enabled = !isDeletingAccount,
                            onClick = handleLogout
                        )
                    }
                }
            }
        }
    }

    if (showDeleteAccountDialog) {
        // Whichever way the dialog closes, the typed text is cleared too, so reopening starts from
        // an empty field.
        AlertDialog(
            onDismissRequest = {
                if (!isDeletingAccount) {
                    // Back presses and outside taps are ignored while deleting, so the dialog
                    // cannot vanish before the callback reports.
                    showDeleteAccountDialog = false
                    deleteConfirmInput = ""
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isDeletingAccount && canConfirmDelete,
                    onClick = {
                        isDeletingAccount = true
                        viewModel.deleteAccount { success ->
                            isDeletingAccount = false
                            // On success the local state is reset first, so the dialog closes and
                            // the screen shows the signed-out layout. ParseUser.logOut() is called
                            // here directly, while clearUsageStats is launched on Dispatchers.IO
                            // so its work runs off the calling thread.
                            if (success) {
                                showDeleteAccountDialog = false
                                deleteConfirmInput = ""
                                userPhone = null
                                ParseUser.logOut()
                                coroutineScope.launch(Dispatchers.IO) {
                                    clearUsageStats(context)
                                }
                                Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "账号注销失败，请稍后再试", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) {
                    // The spinner replaces the label for the whole request, and the button stays
                    // disabled because isDeletingAccount is true.
                    if (isDeletingAccount) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = ListenNotesPrimary
                        )
                    } else {
                        // Grey until the input matches, mirroring the button's enabled state.
                        Text("确认", color = if (canConfirmDelete) ListenNotesPrimary else ListenNotesDisabled)
                    }
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isDeletingAccount,
                    onClick = {
                        showDeleteAccountDialog = false
                        deleteConfirmInput = ""
                    }
                ) {
                    Text("取消")
                }
            },
            title = { Text("注销账号") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("注销后将删除当前账号、学习记录和登录信息，且无法恢复。请输入“注销”以确认。")
                    Spacer(Modifier.height(8.dp))
                    // Disabled during deletion, so the text that passed the check cannot change
                    // while the request runs.
                    TextField(
                        value = deleteConfirmInput,
                        onValueChange = { deleteConfirmInput = it },
                        modifier = Modifier,
                        singleLine = true,
                        enabled = !isDeletingAccount,
                        placeholder = { Text("请输入“注销”") },
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = MyPrimaryText,
                            unfocusedTextColor = MyPrimaryText,
                            cursorColor = ListenNotesPrimary,
                            focusedIndicatorColor = ListenNotesPrimary,
                            unfocusedIndicatorColor = Color(0xFFD8D8D8),
                            disabledIndicatorColor = Color(0xFFE0E0E0),
                            focusedPlaceholderColor = Color(0xFF8A8A8A),
                            unfocusedPlaceholderColor = Color(0xFF8A8A8A)
                        )
                    )
                }
            }
        )
    }
}

@Composable
private fun ProfileHero(usageStats: UsageStats, phoneNumber: String?) {
    // The card itself is transparent with no elevation; the visible gradient, border and rounded
    // shape all come from the inner Box modifiers.
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The modifier order matters: background and border are drawn before padding, so they
        // cover the full card and only the content is inset by 20dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.White,
                            Color(0xFFF7F7F7),
                            Color(0xFFEFEFEF)
                        )
                    ),
                    RoundedCornerShape(24.dp)
                )
                .border(1.dp, Color(0xFFE3E3E3), RoundedCornerShape(24.dp))
                .padding(20.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "E",
                            color = MyIconTint,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "英语王用户",
                            color = MyPrimaryText,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // A non-null phone shows as "手机号：" plus the already masked value; null
                        // shows the slogan.
                        Text(
                            phoneNumber?.let { "手机号：$it" } ?: "每天 10 分钟，把输入变成语感",
                            color = Color(0xFF727272),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Minutes come from formatTodayDuration; streak and viewed count are shown as
                    // raw integers with their units.
                    StatChip("今日学习", formatTodayDuration(usageStats.todayUseSeconds))
                    StatChip("连续使用", "${usageStats.streakDays} 天")
                    StatChip("已看内容", "${usageStats.totalViewedCount} 个")
                }
            }
        }
    }
}

/**
 * Turns seconds into whole minutes, rounding down except under one minute. For example, 0 or a
 * negative value gives "0 分钟", 45 gives "1 分钟", and 125 gives 125 / 60 = 2, so "2 分钟".
 */
private fun formatTodayDuration(seconds: Int): String {
    if (seconds <= 0) {
        return "0 分钟"
    }

    // Any time under a minute still counts as one minute.
    if (seconds < 60) {
        return "1 分钟"
    }

    // Integer division drops the remainder, so 119 seconds still reads as one minute.
    return "${seconds / 60} 分钟"
}

@Composable
private fun StatChip(label: String, value: String) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
    ) {
        // The border is set on the inner Column before padding, so it lines the Surface edge with
        // the same 16dp corners while the text sits inside it.
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFE3E3E3), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(label, color = Color(0xFF8A8A8A), style = MaterialTheme.typography.labelMedium)
            Text(
                value,
                color = MyPrimaryText,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun AccountLogoutCard(
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Clicks go straight to the caller's callback; with enabled false the card ignores taps.
    Card(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFEEF3FF)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.Logout,
                    contentDescription = "退出登录",
                    tint = MyIconTint
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    "退出登录",
                    color = MyPrimaryText,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "切换或注销当前账号",
                    color = Color(0xFF66748A),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun AccountDeleteCard(
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Its layout matches AccountLogoutCard, with the same logout icon, and only the texts differ;
    // tapping just opens the confirmation dialog via the caller's onClick.
    Card(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFEEF3FF)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.Logout,
                    contentDescription = "注销账号",
                    tint = MyIconTint
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    "注销账号",
                    color = MyPrimaryText,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "删除账号和所有数据",
                    color = Color(0xFF66748A),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        color = MyPrimaryText,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun QuickActionGrid(
    actions: List<QuickAction>,
    navController: NavHostController,
    onLogout: () -> Unit
) {
    // Each tile gets weight(1f), so the tiles split the row evenly after the 12dp gaps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A tile flagged isLogout calls onLogout and ignores its route; any other tile navigates
        // only when its route is non-null, so a tile with neither does nothing.
        actions.forEach { action ->
            Card(
                onClick = {
                    if (action.isLogout) {
                        onLogout()
                    } else {
                        action.route?.let { route -> navController.navigate(route) }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1.28f),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFF1F1F1)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(action.icon, contentDescription = action.title, tint = MyIconTint)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            action.title,
                            color = MyPrimaryText,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            action.subtitle,
                            color = Color(0xFF727272),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MenuCard(entry: MenuEntry, navController: NavHostController) {
    // The card is enabled only when the entry is available and has a route. An available entry
    // with a null route is disabled but still shows the arrow, because the trailing choice checks
    // available alone.
    Card(
        onClick = { entry.route?.let { navController.navigate(it) } },
        enabled = entry.available && entry.route != null,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFF1F1F1)),
                contentAlignment = Alignment.Center
            ) {
                Icon(entry.icon, contentDescription = entry.title, tint = MyIconTint)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    entry.title,
                    color = MyPrimaryText,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    entry.subtitle,
                    color = Color(0xFF727272),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Unavailable entries show the coming-soon badge inside a pill-shaped grey surface;
            // the 999dp radius rounds it fully at any height.
            if (!entry.available) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFFF3F3F3)
                ) {
                    ComingSoonBadge()
                }
            } else {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Color(0xFFB6B6B6)
                )
            }
        }
    }
}

/**
 * Prefers the stored "phoneNumber" field and falls back to the username. Null only when both are
 * null, which My treats as signed out. Any non-null value is passed through the mask.
 */
private fun ParseUser.displayPhone(): String? {
    val raw = getString("phoneNumber") ?: username
    return raw?.maskPhoneNumber()
}

// Keeps the first 3 and last 4 digits; shorter inputs are returned unchanged.
private fun String.maskPhoneNumber(): String {
    // Only digits decide the mask, so separators and a country prefix count too: "138 1234 5678"
    // yields 13812345678 and then "138****5678".
    val digits = filter { it.isDigit() }
    return if (digits.length >= 7) {
        "${digits.take(3)}****${digits.takeLast(4)}"
    } else {
        // The original text is returned with its non-digits, so "ab12" stays "ab12" rather than
        // "12".
        this
    }
}
