package com.priberio.engking.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.navigation.NavHostController
import com.parse.ParseUser
import com.priberio.engking.Routes

/**
 * Parse sign-up: the phone number is both the username and the phoneNumber field. Parse logs the
 * new user in, so success returns to My.
 */
@Composable
fun UserRegistration(navController: NavHostController) {
    val context = LocalContext.current
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isSigningUp by remember { mutableStateOf(false) }

    FormScreen(navController, "注册") {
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
                isSigningUp = true
                val user = ParseUser()
                user.username = phone.trim()
                user.setPassword(password)
                user.put("phoneNumber", phone.trim())
                user.signUpInBackground { e ->
                    isSigningUp = false
                    if (e == null) {
                        Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show()
                        navController.popBackStack(Routes.My.route, false)
                    } else {
                        Toast.makeText(context, "注册失败：${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            enabled = !isSigningUp,
            modifier = Modifier.fillMaxWidth()
        ) { Text("注册") }
    }
}
