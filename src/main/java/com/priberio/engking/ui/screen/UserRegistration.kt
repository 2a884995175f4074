/*
 * Registration screen. It builds a new ParseUser from the form's phone and password and signs it
 * up in the background, keeping the button disabled until the callback. On failure, the toast
 * shows the exception's localized message.
 */
package com.priberio.engking.ui.screen

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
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
    var isSigningUp by remember { mutableStateOf(false) }

    FormScreen(navController, "注册") {
        PhonePasswordForm("注册", isSigningUp) { phone, password ->
            isSigningUp = true
            val user = ParseUser()
            user.username = phone
            user.setPassword(password)
            user.put("phoneNumber", phone)
            user.signUpInBackground { e ->
                isSigningUp = false
                if (e == null) {
                    Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show()
                    // Pops back to the My route itself, not just one step, so the login screen
                    // under registration is removed too. Passing false keeps My on the stack.
                    navController.popBackStack(Routes.My.route, false)
                } else {
                    Toast.makeText(context, "注册失败：${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
