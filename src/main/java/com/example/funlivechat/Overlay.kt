/*
 * Draws the full-screen loading cover: a black box with the load percentage centred in white.
 */
package com.example.funlivechat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** The loading overlay: the page's load progress, white on black, over the WebView. */
@Composable
fun overlayContent(progress: State<Int>) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Reading progress.value here makes the text recompose on each change, so a progress of 42
        // shows "42%".
        BasicText("${progress.value}%", style = TextStyle(color = Color.White))
    }
}
