/*
 * Login screen. The shared form's input goes to Parse's background login, and the button stays
 * disabled until the callback arrives. Success shows a toast and pops one entry off the back
 * stack. Every kind of failure shows the same message. A text button below the form opens
 * registration.
 */
package com.priberio.engking.ui.screen

import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.parse.ParseUser
import com.priberio.engking.Routes
import com.priberio.engking.viewModel.EnglishViewModel

/**
 * Parse login with the phone number as the username; on success the screen returns to where it
 * was opened from.
 */
@Composable
fun UserLogin(navController: NavHostController, viewModel: EnglishViewModel) {
    val context = LocalContext.current
    var isLoggingIn by remember { mutableStateOf(false) }

    FormScreen(navController, "登录") {
        PhonePasswordForm("登录", isLoggingIn) { phone, password ->
            isLoggingIn = true
            ParseUser.logInInBackground(phone, password) { user, e ->
                isLoggingIn = false
                // Both conditions must hold. An exception counts as failure even if a user object
                // came back.
                if (user != null && e == null) {
                    Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                    navController.popBackStack()
                } else {
                    Toast.makeText(context, "登录失败，请检查手机号和密码", Toast.LENGTH_SHORT).show()
                }
            }
        }
        TextButton(onClick = { navController.navigate(Routes.Register.route) }) { Text("没有账号？注册") }
    }
}
