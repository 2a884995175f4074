package com.priberio.engking.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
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
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoggingIn by remember { mutableStateOf(false) }

    FormScreen(navController, "登录") {
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Button(
            onClick = {
                if (phone.isBlank() || password.isEmpty()) {
                    Toast.makeText(context, "请输入手机号和密码", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                isLoggingIn = true
                ParseUser.logInInBackground(phone.trim(), password) { user, e ->
                    isLoggingIn = false
                    if (user != null && e == null) {
                        Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                        navController.popBackStack()
                    } else {
                        Toast.makeText(context, "登录失败，请检查手机号和密码", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            enabled = !isLoggingIn,
            modifier = Modifier.fillMaxWidth()
        ) { Text("登录") }
        TextButton(onClick = { navController.navigate(Routes.Register.route) }) { Text("没有账号？注册") }
    }
}
