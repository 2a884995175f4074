/*
 * Lays out a user profile screen in Jetpack Compose from a User value, with a sample user at top
 * level as the default. UserProfileScreen stacks the header, info, action buttons, details and
 * activities sections in a padded column, with spacers between them. The header layers a cropped
 * cover image under a circular avatar, and both images are loaded from URLs by Coil. Every
 * composable here holds no state and renders only from its parameters.
 */
package com.priberio.engking.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter

/**
 * Default argument for UserProfileScreen, so the screen renders without a caller-supplied user;
 * both image fields are remote URLs that Coil fetches at runtime.
 */
val userInfo = User(
    name = "Alice Johnson",
    bio = "Loves hiking, reading, and coding. Always up for an adventure.",
    location = "Seattle, WA",
    profileImageUrl = "https://profile-photos.example/images/avatar-3.jpg",
    coverImageUrl = "https://upload.wikimedia.org/wikipedia/commons/3/3d/Color-lines-abstract-wide-wallpaper-1440x900-025.jpg"
)

@Composable
fun UserProfileScreen(user: User = userInfo) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UserHeader(user)
        // Leaves room for the profile picture that overlaps the header below it
        Spacer(modifier = Modifier.height(52.dp))
        UserInfo(user)
        Spacer(modifier = Modifier.height(16.dp))
        UserActions()
        Spacer(modifier = Modifier.height(16.dp))
        UserDetails(user)
        Spacer(modifier = Modifier.height(16.dp))
        UserActivities(user)
    }
}

@Composable
fun UserHeader(user: User) {
    // The height is fixed at 200dp, and Box draws children in declaration order, so the avatar is
    // painted over the cover image.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
    ) {
        // Crop scales the cover to fill the whole 200dp box while keeping its aspect ratio,
        // trimming whatever overflows.
        Image(
            painter = rememberAsyncImagePainter(user.coverImageUrl),
            contentDescription = "Cover Image",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // BottomCenter puts the avatar's bottom edge on the header's bottom edge, and the 50dp
        // offset moves it down by half of its 100dp size. Offset does not change the Box's
        // measured size, so the 50dp that sticks out is covered only by the 52dp spacer in
        // UserProfileScreen, leaving a 2dp gap above UserInfo.
        CircleImage(
            imageUrl = user.profileImageUrl,
            modifier = Modifier
                .size(100.dp)
                .align(Alignment.BottomCenter)
                .offset(y = 50.dp)
        )
    }
}

@Composable
fun CircleImage(imageUrl: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so it sets the size. The border is drawn after the clip,
    // along the same circle, so it stays visible at the edge.
    Image(
        painter = rememberAsyncImagePainter(imageUrl),
        contentDescription = "Profile Image",
        modifier = modifier
            .clip(CircleShape)
            .border(2.dp, Color.White, CircleShape)
    )
}

@Composable
fun UserInfo(user: User) {
    // The Column wraps its content, so the texts are centred against the widest line, not the
    // screen. The parent's Start alignment keeps the block at the left.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = user.name,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = user.bio,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = user.location,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun UserActions() {
    // SpaceEvenly spreads the free width into equal gaps before, between and after the three
    // buttons.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Button(onClick = { }) {
            Text("Action 1")
        }
        Button(onClick = { }) {
            Text("Action 2")
        }
        Button(onClick = { }) {
            Text("Action 3")
        }
    }
}

@Composable
fun UserDetails(user: User) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Detailed Information",
            style = MaterialTheme.typography.titleMedium
        )

    }
}

@Composable
fun UserActivities(user: User) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "User Activities",
            style = MaterialTheme.typography.titleMedium
        )
    }
}
