package com.priberio.engking.ui.screen.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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

// Scrollable privacy policy body; every phrase from textToBold found in the text is shown in bold.
@Composable
fun privacyPolicyScreenLambda1(
    scrollState: ScrollState,
    textToBold: List<String>,
    paddingValues: PaddingValues
) {
    // Applies the Scaffold's inner padding so the body starts below the top bar.
    Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .background(Color(0xFFFAFAFA))
                .padding(16.dp)
                .fillMaxSize()
        ) {
            val boldedText = buildAnnotatedString {
                var remainingText = privacyPolicyText
                
                // Each pass consumes at least one character only if every target is non-empty; an
                // empty string matches at index 0 with length 0, so remainingText would never
                // shrink and the loop would not end.
                while (remainingText.isNotEmpty()) {
                    // Find the earliest occurrence of any target string in the remaining text
                    val nextMatch = textToBold.mapNotNull { target ->
                        val index = remainingText.indexOf(target)
                        if (index >= 0) index to target else null
                    }.minByOrNull { it.first }
                    
                    // On equal indexes minByOrNull keeps the first target in list order, so if
                    // "Data" precedes "Data Use" only "Data" is bolded there.
                    if (nextMatch != null) {
                        val (index, match) = nextMatch
                        // Append text before match
                        if (index > 0) {
                            append(remainingText.substring(0, index))
                        }
                        // Append bolded match
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp)) {
                            append(match)
                        }
                        // Searching resumes after the match, so a target inside or overlapping a
                        // bolded phrase is not bolded again; e.g. "ab X cd" with target "X" at 3
                        // leaves " cd".
                        remainingText = remainingText.substring(index + match.length)
                    } else {
                        // No target occurs in the rest, so it is appended plainly and the loop
                        // ends.
                        append(remainingText)
                        remainingText = ""
                    }
                }
            }
            Text(text = boldedText)
        }
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermsOfServiceScreen(navController: NavController) {
    // Remembered so the scroll position survives recomposition.
    val scrollState = rememberScrollState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Terms of Service") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { paddingValues ->
        termsOfServiceScreenLambda1(scrollState, paddingValues)
    }
}
