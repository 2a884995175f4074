package com.priberio.engking.ui.video

import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerWithSubtitles(
    videoUri: String,
    subtitleUri: String?,
    isPlaying: Boolean,
    onPlayStateChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one ExoPlayer across recompositions. It is released only in onDispose below.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }

    // Keep a reference to the PlayerView for cleanup
    val playerViewState = remember { mutableStateOf<PlayerView?>(null) }

    // Control play/pause based on isPlaying state
    LaunchedEffect(isPlaying) {
        // This reruns only when isPlaying changes, so taps on the view do not retrigger it.
        if (isPlaying) exoPlayer.play() else exoPlayer.pause()
    }

    // Setup player once using DisposableEffect
    DisposableEffect(key1 = Unit) {

        // Keyed on Unit, so videoUri and subtitleUri are read once on first composition. A later
        // change does not load a new item.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(videoUri))
            .setSubtitleConfigurations(
                listOfNotNull(subtitleUri?.let {
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(it))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build()
                })
            )
            .build()

        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        // This loops the single media item indefinitely.
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL

        // Detach the view first so it stops drawing from the player. After release() the player
        // must not be touched again.
        onDispose {
            playerViewState.value?.apply {
                player = null       // ⛔  stop TextureView/SurfaceView
                visibility = View.INVISIBLE
            }

            // — release the ExoPlayer itself ——------------
            exoPlayer.clearVideoSurface()
            exoPlayer.clearMediaItems()
            exoPlayer.stop()
            exoPlayer.release()           // frees decoder threads, codec memory, etc.
            playerViewState.value = null
        }
    }

    val baseSubtitle = CaptionStyleCompat(
        Color.Gray.toArgb(),
        Color.Black.toArgb(),
        Color.Transparent.toArgb(),
        CaptionStyleCompat.EDGE_TYPE_NONE,
        Color.White.toArgb(),
        Typeface.DEFAULT
    )

    val defaultSubtitle = CaptionStyleCompat(
        Color.Gray.toArgb(),       // foreground
        Color.Black.toArgb(),      // background
        Color.Transparent.toArgb(), // windowColor = transparent
        CaptionStyleCompat.EDGE_TYPE_NONE,
        Color.White.toArgb(),      // edge color
        Typeface.DEFAULT
    )

    val invisibleSubtitle = CaptionStyleCompat(
        Color.Black.toArgb(),        // foreground
        Color.Transparent.toArgb(),  // background
        Color.Transparent.toArgb(),  // window color
        CaptionStyleCompat.EDGE_TYPE_NONE,
        Color.White.toArgb(),         // edge color
        Typeface.DEFAULT
    )

    // This is a plain local, not state, so it resets to true on every recomposition.
    var toggleSubtitle = true

    fun switchCaptionStyle(
        shown: CaptionStyleCompat, hidden: CaptionStyleCompat
    ): CaptionStyleCompat {
        // It flips before choosing, so starting from true the first call returns the hidden style.
        toggleSubtitle = !toggleSubtitle     // toggle once
        return if (toggleSubtitle) shown else hidden
    }

    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // Stored so onDispose can detach this view from the player.
                playerViewState.value = this   // store for later cleanup
                player = exoPlayer
                useController = false
                layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                setBackgroundColor(Color(0xFFFAFAFA).toArgb())
                // Alpha zero makes the shutter transparent, so the view background shows before
                // the first frame.
                setShutterBackgroundColor(Color(0x00FFFFFF).toArgb())
                setKeepContentOnPlayerReset(true)

                //Set default style to hidden
                subtitleView?.setStyle(
                    switchCaptionStyle(defaultSubtitle, invisibleSubtitle)
                )

                val displayMetrics = ctx.resources.displayMetrics
                val screenHeightPx = displayMetrics.heightPixels
                val controllerHeightPx = screenHeightPx / 3.0 //Assuming control view takes 1/3 of screen
                val padding = 1.13 // Add a bit padding to padding bottom of subtitle view
                // For example, heightPixels 2400 gives 800.0, and 800.0 × 1.13 = 904 px of bottom
                // padding.
                val subtitleOffset = (controllerHeightPx * padding).toInt()
                subtitleView?.setPadding(0, 0, 0, subtitleOffset)

                // DIP scales with screen density, not with the font scale setting.
                subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
                subtitleView?.setBackgroundColor(Color.Transparent.toArgb())

                // Set click listener
                setOnClickListener {
                    // This toggles from the player's own state rather than from isPlaying, and
                    // tells the caller so that its isPlaying follows.
                    if (exoPlayer.isPlaying) {
                        exoPlayer.pause()
                        onPlayStateChanged(false)
                    } else {
                        exoPlayer.play()
                        onPlayStateChanged(true)
                    }
                }
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
