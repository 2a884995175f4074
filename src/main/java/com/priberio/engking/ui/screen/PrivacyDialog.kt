/*
 * Shows a consent dialog whose body text carries two tagged, underlined spans, and tapping either
 * span navigates the given NavController to the matching route. Outside taps and back presses do
 * nothing, so only the buttons act. Agreeing stores the consent flag on a coroutine, and declining
 * calls finishAffinity. The dialog does not hide itself on agreement here.
 */
package com.priberio.engking.ui.screen

import android.app.Activity
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.navigation.NavController
import com.priberio.engking.Routes
import com.priberio.engking.datastore.LocalPrivacyConsent
import kotlinx.coroutines.launch

// Tag for clickable text annotations
private const val PRIVACY_TAG = "privacy_policy_tag"
private const val TERMS_TAG = "terms_of_service_tag"

@Composable
fun PrivacyDialog(navController: NavController) {
    // The context also serves as the Activity for the decline button; if it is not an Activity,
    // the cast below yields null and declining has no effect.
    val context = LocalContext.current
    // This scope is tied to the composition, so a pending consent save launched from it is
    // cancelled if the dialog leaves composition first.
    val scope = rememberCoroutineScope()
    // Safe way to get the activity for finishing the app
    val activity = context as? Activity

    AlertDialog(
        onDismissRequest = {
            // Prevent dismissing by clicking outside.
        },
        title = {
            Text("用户隐私协议与服务条款")
        },
        text = {
            // Build the clickable text for the privacy policy and terms of service
            val privacyPolicyText = buildAnnotatedString {
                append("我们非常重视你的个人隐私。为了更好地保障你的权益，请认真阅读")
                // The annotation stores a route, but the click handler only checks for the tag and
                // navigates with the route constant directly.
                pushStringAnnotation(tag = PRIVACY_TAG, annotation = Routes.PrivacyPolicy.route)
                withStyle(style = SpanStyle(color = Color(0xFFFFC107), textDecoration = TextDecoration.Underline)) {
                    append("《隐私协议》")
                }
                // This pop closes the annotation pushed above; without it, the tag would also
                // cover the text appended after it, making that text clickable too.
                pop()
                append("和")
                pushStringAnnotation(tag = TERMS_TAG, annotation = Routes.TermsOfService.route)
                withStyle(style = SpanStyle(color = Color(0xFFFFC107), textDecoration = TextDecoration.Underline)) {
                    append("《服务条款》")
                }
                pop()
                append("。点击“同意”后即可开始使用英语王。")
            }

            ClickableText(
                text = privacyPolicyText,
                style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF2B2F36)),
                onClick = { offset ->
                    privacyPolicyText.getStringAnnotations(tag = PRIVACY_TAG, start = offset, end = offset)
                        .firstOrNull()?.let {
                            // The offset is the index of the tapped character. A zero-length range
                            // at that index finds only annotations covering it, so taps on plain
                            // text match neither tag. The spans do not overlap, so each tap runs
                            // at most one navigation.
                            navController.navigate(Routes.PrivacyPolicy.route)
                        }
                    privacyPolicyText.getStringAnnotations(tag = TERMS_TAG, start = offset, end = offset)
                        .firstOrNull()?.let {
                            navController.navigate(Routes.TermsOfService.route)
                        }
                }
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        LocalPrivacyConsent.saveAgreed(context, true)
                    }
                }
            ) {
                Text("同意", color = Color(0xFFFFC107))
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    // Safely finish the activity
                    activity?.finishAffinity()
                }
            ) {
                Text("不同意并退出", color = Color.Gray)
            }
        }
    )
}
