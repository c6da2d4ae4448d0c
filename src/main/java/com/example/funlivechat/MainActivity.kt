/*
 * Shows a full-screen Compose screen holding one WebView, kept in the WebViewHolder view model so
 * the loaded page survives activity recreation, with an overlay above it that fades out when
 * showOverlay turns false. At creation it hides the status bar, sends two background HEAD requests
 * and registers a permission launcher and an activity-result launcher, and both are passed to the
 * chrome client. The public fields filePathCallback, cameraImageUri and pendingOpenChooser are
 * shared state. The result handlers read them and then clear them.
 */
package com.example.funlivechat

import android.app.Activity
import android.content.MutableContextWrapper
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : ComponentActivity() {

    /**
     * Taken from the activity's ViewModelStore, so a recreated activity gets the same holder and
     * WebView; onCleared destroys that WebView once the activity finishes for good.
     */
    private val holder: WebViewHolder by viewModels()

    // ===== File upload / camera =====

    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Fallback result of the chooser handler, used only when the returned Intent has neither clip
     * data nor a data URI; cleared after every result.
     */
    var cameraImageUri: Uri? = null

    // Runs after the camera permission request completes
    var pendingOpenChooser: (() -> Unit)? = null

    /**
     * Each call creates a new empty file under cache/images, with random digits added by
     * createTempFile, and returns its content URI; the FileProvider with authority
     * packageName.fileprovider must be declared with a path covering this directory, or
     * getUriForFile throws IllegalArgumentException.
     */
    fun createTempImageUri(): Uri {
        val cacheDir = File(cacheDir, "images").apply { mkdirs() }
        val file = File.createTempFile("camera_", ".jpg", cacheDir)
        return FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
    }

    // ===== FullScreen =====

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars, so together with the hidden status bar the
        // WebView fills the whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // A swipe shows the bars only for a short time, after which they hide again by themselves.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.statusBars())

        // The requests run on one background thread because execute blocks; responses are closed
        // at once to release their connections, and an exception in the first request skips the
        // second.
        val preloadClient = OkHttpClient()
        val preloadExecutor = Executors.newSingleThreadExecutor()
        preloadExecutor.execute {
            try {
                preloadClient.newCall(Request.Builder().url("https://direct.lc.chat/LICENSE_ID_1/").head().build()).execute().close()
                preloadClient.newCall(Request.Builder().url("https://cdn.livechatinc.com/tracking.js").head().build()).execute().close()
            } catch (_: Exception) {
                // timeout / failed — ignore
            }
        }
        // Its thread ends after the requests, so recreations leave none behind.
        preloadExecutor.shutdown()


        // ================== FILE CHOOSER ==================
        // File chooser, used by <input>
        val fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uris: Array<Uri> =
                if (result.resultCode != Activity.RESULT_OK) {
                    // A cancelled chooser still gets an answer, an empty array, so the page's file
                    // input does not stay waiting.
                    emptyArray()
                } else {
                    val data = result.data
                    val clipData = data?.clipData
                    val single = data?.data

                    // The order decides the result: clip data from a multi-select, then a single
                    // data URI, then the camera file. For example, a camera app that returns
                    // RESULT_OK with no data yields an array holding only cameraImageUri.
                    when {
                        // user choose multi files
                        clipData != null ->
                            Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }

                        // user choose a file
                        single != null ->
                            arrayOf(single)

                        // dataUri = null -> use camera result
                        cameraImageUri != null ->
                            arrayOf(cameraImageUri!!)

                        else ->
                            emptyArray()
                    }
                }

            // Clearing both afterwards means a later result with no new callback delivers nothing
            // and cannot reuse an old camera URI.
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
            cameraImageUri = null
        }

        // Camera permission
        val cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            pendingOpenChooser?.invoke()
            // The stored action runs once whatever the permission answer was, and is then cleared
            // so that a later permission result does not run it again.
            pendingOpenChooser = null
        }

        // ================== COMPOSE UI ==================

        setContent {
            // Progress 0 -> 100
            val progress = remember { mutableStateOf(0) }
            // Starts visible unless the WebView is reused with its page, and is hidden by the
            // WebViewClient; the fade-out takes 250 ms.
            val showOverlay = remember { mutableStateOf(holder.webView == null) }

            // The black background shows through wherever the transparent WebView has drawn
            // nothing yet.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {

                // ================== WEBVIEW ==================
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        (holder.webView?.apply { (this.context as MutableContextWrapper).baseContext = context }
                            ?: WebView(MutableContextWrapper(context)).apply {
                            // This is a static switch, so it applies to every WebView in the
                            // process, not just this one.
                            WebView.setWebContentsDebuggingEnabled(true)

                            setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            isVerticalScrollBarEnabled = false
                            isHorizontalScrollBarEnabled = false
                            overScrollMode = View.OVER_SCROLL_NEVER

                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true // localStorage / sessionStorage
                            settings.mixedContentMode =
                                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                            // The WebView rasters its content even while it is off screen, which
                            // uses more memory.
                            settings.offscreenPreRaster = true
                            settings.cacheMode = WebSettings.LOAD_DEFAULT

                            // CookieManager (third-party cookies)
                            val cm = CookieManager.getInstance()
                            cm.setAcceptCookie(true)
                            // Third-party cookies are enabled for this WebView only, so the
                            // setting must be made for each new instance.
                            cm.setAcceptThirdPartyCookies(this, true)

                            // The page loads only when the WebView is first built; a reused
                            // WebView keeps its current page, which matches showOverlay starting
                            // false in that case.
                            loadUrl("https://direct.lc.chat/LICENSE_ID_2/")
                        }.also {
                            // The holder is set only on first creation; later, the factory only
                            // swaps the wrapper's base context to the new activity.
                            holder.webView = it
                        }).apply {
                            // Set on a reused WebView too, so that it reports to this screen and
                            // launches through this activity.
                            webViewClient = createWebViewClient(
                                showOverlay = showOverlay,
                                progress = progress
                            )

                            // The launchers were registered in onCreate before the activity
                            // started, as registerForActivityResult requires.
                            webChromeClient = createWebChromeClient(
                                progress = progress,
                                activity = this@MainActivity,
                                cameraPermissionLauncher = cameraPermissionLauncher,
                                fileChooserLauncher = fileChooserLauncher
                            )
                        }
                    }
                )

                // ================== OVERLAY ==================
                AnimatedVisibility(
                    visible = showOverlay.value,
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(2f),
                    exit = fadeOut(
                        animationSpec = tween(durationMillis = 250),
                        targetAlpha = 0f
                    )
                ) {
                    // The overlay gets the same progress state that the WebView clients update.
                    overlayContent(progress)
                }
            }
        }
    }

    /**
     * Hides the status bar again each time the window regains focus, for example after a dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            WindowInsetsControllerCompat(window, window.decorView)
                .hide(WindowInsetsCompat.Type.statusBars())
        }
    }
}
