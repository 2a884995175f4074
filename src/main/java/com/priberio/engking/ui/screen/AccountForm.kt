/*
 * Shared building blocks for the account and feedback forms. FormScreen puts caller content into a
 * padded column under a top bar whose arrow pops the back stack. PhonePasswordForm goes inside
 * that column and keeps its own text state for both fields. The caller's busy flag disables the
 * button while a request runs, and the caller clears it in its own callback. All server work
 * happens in the callbacks the callers pass in.
 */
package com.priberio.engking.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * The frame that the login, registration and feedback screens share: a titled top bar whose back
 * button pops the back stack, and a padded column for the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FormScreen(navController: NavController, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The scaffold's inner padding is applied before the 16dp margin, so form content starts below
    // the top bar, and the children are spaced 12dp apart.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The content description gives the arrow an accessible label, so a lookup
                        // by content description can find the button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/**
 * The phone and password fields of login and registration, and their button: a blank field shows
 * a toast, otherwise [onSubmit] gets the trimmed phone number and the password.
 */
@Composable
internal fun PhonePasswordForm(action: String, busy: Boolean, onSubmit: (phone: String, password: String) -> Unit) {
    val context = LocalContext.current
    // The values are remembered only while the form stays in composition, so each visit starts
    // with empty fields.
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The label text, together with the set-text action, is what text-based node lookups use to
    // find this field.
    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation()
    )
    Button(
        onClick = {
            if (phone.isBlank() || password.isEmpty()) {
                Toast.makeText(context, "请输入手机号和密码", Toast.LENGTH_SHORT).show()
            } else {
                onSubmit(phone.trim(), password)
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth()
    ) { Text(action) }
}
