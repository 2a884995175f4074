/*
 * Two settings screens that show fixed policy text, each in a Scaffold whose top-bar navigation
 * button pops the back stack. PrivacyPolicyScreen lays out hard-coded Text blocks in one scrolling
 * column and adds one bullet for each entry of its local list. TermsOfServiceScreen hands its
 * scroll state and padding to TermsOfServiceBody, which passes a fixed phrase list to PolicyBody.
 * PolicyBody scans the file-level termsOfServiceText and styles every occurrence of those phrases.
 * Each screen remembers its own ScrollState and passes it down, so the scroll position survives
 * recomposition.
 */
package com.priberio.engking.ui.screen.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyPolicyScreen(
    navController: NavController
) {

    // The bullets appear in list order. The last element is one long string, so it is shown as a
    // single bullet, not split into separate items.
    val collected = listOf(
        "手机号",
        "身份证号",
        "真实姓名",
        "支付宝账号",
        "银行卡账号",
        "所在地区",
        "头像图片",
        "昵称",
        "设备信息（IMEI/IMSI/OAID）、SN（设备序列号）、IMEI (国际移动设备识别码)、IMSI（国际移动用户识别码)、MAC（局域网地址）、Android ID(设备ID)、SIM 卡、OPENUDID(设备码）、 GUID（标识符）、IDFA（广告ID）、位置信息、设备状态及身份信息、存储读写权限"
    )

    // The screen owns this state, and remembering it keeps the scroll offset when the composable
    // recomposes.
    val scrollState = rememberScrollState()

    Scaffold(
        topBar = {

            TopAppBar(
                title = {
                    Text("隐私政策")
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            navController.popBackStack()
                        }
                    ) {

                        Icon(
                            Icons.Default.Person,
                            contentDescription = null
                        )
                    }
                },

                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White
                )

            )
        }
    ) {

        // Modifier order matters here. The Scaffold padding keeps the content below the top bar,
        // the 16dp inset sits outside the scroll area, and verticalScroll applies only to the
        // children.
        Column(
            modifier = Modifier
                .padding(it)
                .padding(16.dp)
                .verticalScroll(scrollState)
        ) {

            Text(
                "AAAPP(以下简称“我们”）尊重并保护用户的个人信息，" +
                        "我们将会按照本隐私政策的规定收集、使用、存储和分享您的个人信息。\n",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                "本《隐私政策》（以下简称“本政策”）仅适用于我们提供的租车服务。通过访问我们的网站或提交信息，" +
                        "相当于您同意本政策中描述的用户数据处理方式。\n" +
                        "如果本政策中的任何规定与其他相关文件中的规定相矛盾，则以实际情况为准。"+
                        "为了便于您了解我们在收集、使用您的用户信息时的相关授权或同意，我们在下文通过不同颜色的字体加以强调。\n"
            )

            Divider(modifier = Modifier.padding(vertical = 16.dp))

            Text(
                "一、信息收集",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "1.  您提供的信息: 在您注册、使用服务或联系我们时，我们可能会收集以下类型的信息："
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "\n"+
                        "•   个人身份: 如姓名、年龄等。\n" +
                        "•   联系方式: 如手机号、邮箱地址等。\n" +
                        "•   账号信息: 如用户名、密码等。"
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "2.  自动收集的信息: 在您使用我们的服务时，我们可能会自动收集以下信息："
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "\n"+
                        "•   设备信息: 如设备型号、操作系统版本、唯一设备标识符等。\n" +
                        "•   日志信息: 如您的IP地址、访问时间、浏览记录等。\n" +
                        "•   位置信息: 如您的地理位置信息（在您授权的情况下）。\n"
                        + "\n" + "\n"
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "我们获取上述信息使用的权限: \n"
            )

            // Each entry adds a Spacer and a Text, so the nine entries give nine bullets. An empty
            // list would leave only the heading above.
            collected.forEach {

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    "• $it \n"
                )

            }

            Text(
                "\n"+
                        "注:您的信息安全是我们最关照的问题，我们采取多种安全措施保护您的信息，比如我们会采取专门的加密算法处理、记录您的敏感数据，以防丢失、误用、窃取或篡改您的个人信息。\n",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "二、删除您的信息"
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "您可以电话联系我们的客服专员删除您在使用我们服务时的以下个人信息：\n" +
                        "1，头像图片；\n" +
                        "2，昵称；\n" +
                        "3，性别；\n" +
                        "4，所在地区。\n" +
                        "当您从我们的服务中删除信息后，因为该等信息需要按照国家相关法律法规的规定而实行存档制度，" +
                        "我们可能不会立即在备份系统中删除相应的信息，但会在此期间对该信息进行加密避免其在未来被进一步处理，并在备份更新时根据备份策略删除这" +
                        "下限\n" +
                        "\n" +
                        "联系我们"
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "如果此政策有任何疑问，或者您想行使作为数据主体的权利，请联系我们的客户服务400-000-0000 以获取更多信息。"
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "更新日期——2025年11月28日（第12版）"
            )

            Spacer(modifier = Modifier.height(8.dp))

        }
    }
}

// Scrollable policy body: termsOfServiceText, with every phrase from textToBold found in it shown
// in bold.
@Composable
fun PolicyBody(
    scrollState: ScrollState,
    textToBold: List<String>,
    paddingValues: PaddingValues
) {
    // The Box takes the Scaffold padding and fills the remaining space, and the Column inside it
    // scrolls.
    Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
        // verticalScroll comes before background and padding, so the grey background and the 16dp
        // inset belong to the scrolled content and move with it.
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .background(Color(0xFFFAFAFA))
                .padding(16.dp)
                .fillMaxSize()
        ) {
            // Builds the styled text again on every recomposition, because the result is not
            // remembered. Each pass bolds the earliest match and drops everything up to the end of
            // that match. Example with ["英语王","服务条款"]: both phrases are found, at 0 and 3, so 0
            // wins and "英语王" is bolded. The remainder then starts with "服务条款", which is found at 0
            // and bolded next.
            val boldedText = buildAnnotatedString {
                var remainingText = termsOfServiceText
                
                while (remainingText.isNotEmpty()) {
                    // Find the earliest occurrence of any target string in the remaining text
                    val nextMatch = textToBold.mapNotNull { target ->
                        val index = remainingText.indexOf(target)
                        // Phrases that are absent are dropped here. When two phrases start at the
                        // same index, minByOrNull keeps the one that comes first in textToBold.
                        if (index >= 0) index to target else null
                    }.minByOrNull { it.first }
                    
                    if (nextMatch != null) {
                        // index is relative to remainingText, not to the full text, because the
                        // text is cut after every match.
                        val (index, match) = nextMatch
                        // Append text before match
                        if (index > 0) {
                            // This appends the plain text before the match. Nothing is appended
                            // when the match starts at position 0.
                            append(remainingText.substring(0, index))
                        }
                        // Append bolded match
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp)) {
                            append(match)
                        }
                        // Skipping past the whole match means overlapping occurrences inside it
                        // are not matched again.
                        remainingText = remainingText.substring(index + match.length)
                    } else {
                        // When no phrase remains, the rest is appended unstyled. Emptying
                        // remainingText ends the loop.
                        append(remainingText)
                        remainingText = ""
                    }
                }
            }
            // A single Text renders the whole annotated string, so bold and plain spans share one
            // layout.
            Text(text = boldedText)
        }
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermsOfServiceScreen(navController: NavController) {
    // This state is created here and passed through TermsOfServiceBody to PolicyBody's
    // verticalScroll.
    val scrollState = rememberScrollState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Terms of Service") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The "Back" description gives screen readers a label for this button.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { paddingValues ->
        TermsOfServiceBody(scrollState, paddingValues)
    }
}

// Terms of Service body: the policy body with the app name and the title in bold.
@Composable
fun TermsOfServiceBody(scrollState: ScrollState, paddingValues: PaddingValues) {
    // The app name and the title are the phrases to bold. Both appear at the very start of
    // termsOfServiceText, and the app name also appears later in the body.
    PolicyBody(scrollState, listOf("英语王", "服务条款"), paddingValues)
}

/**
 * This is the only text PolicyBody renders. Any phrase passed in textToBold is styled only where
 * it appears in this string.
 */
val termsOfServiceText: String =
    "英语王服务条款\n\n" +
        "使用英语王即表示你同意本条款和隐私协议。英语王提供英语短句视频学习服务，学习记录保存在本机，" +
        "登录后会同步学习概况到服务器。请勿利用本服务从事违法活动。我们可能更新本条款，更新后继续使用即视为同意。" +
        "如有疑问，请通过“意见提交”联系我们。"
