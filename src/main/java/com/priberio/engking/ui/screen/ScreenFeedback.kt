/*
 * Feedback screen inside the shared form frame. The button rejects blank text with a toast;
 * otherwise it sends the trimmed text to the view model and waits for its success callback. While
 * the request runs the button stays disabled. On success a thank-you toast shows and the screen
 * closes. On failure an error toast shows and the text stays in the field for another try.
 */
package com.priberio.engking.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.priberio.engking.viewModel.EnglishViewModel

/**
 * Feedback text goes to EnglishViewModel.submitFeedback; success returns to the previous screen.
 */
@Composable
fun ScreenFeedback(navController: NavHostController, viewModel: EnglishViewModel) {
    val context = LocalContext.current
    var content by remember { mutableStateOf("") }
    // Disables the button so the same feedback can't be sent twice while one request is running.
    var isSubmitting by remember { mutableStateOf(false) }

    FormScreen(navController, "意见提交") {
        OutlinedTextField(
            content, { content = it }, Modifier.fillMaxWidth().height(180.dp),
            label = { Text("你的想法和问题") }
        )
        Button(
            onClick = {
                if (content.isBlank()) {
                    Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show()
                    // Leaves only the click lambda, so isSubmitting is never set and the button
                    // stays enabled.
                    return@Button
                }
                isSubmitting = true
                viewModel.submitFeedback(content.trim()) { success ->
                    isSubmitting = false
                    if (success) {
                        Toast.makeText(context, "提交成功，感谢你的反馈", Toast.LENGTH_SHORT).show()
                        navController.popBackStack()
                    } else {
                        Toast.makeText(context, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            enabled = !isSubmitting,
            modifier = Modifier.fillMaxWidth()
        ) { Text("提交") }
    }
}
