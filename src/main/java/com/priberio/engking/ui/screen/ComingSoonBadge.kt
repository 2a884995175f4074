package com.priberio.engking.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Label for a menu entry that is not available yet; the caller gives the pill around it.
 */
@Composable
fun ComingSoonBadge() {
    Text(
        "即将上线",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color(0xFF8A8A8A),
        style = MaterialTheme.typography.labelSmall
    )
}
