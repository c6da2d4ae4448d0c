/*
 * Builds the two WebView callbacks and ties them to Compose state and to the activity. The chrome
 * client writes load progress into the state the overlay reads. The web client sets that state to
 * 100 and hides the overlay when the page finishes. For a file input, the chrome client stores the
 * page's callback and a deferred chooser on the activity, then asks for the camera permission. As
 * the tests show, the permission answer opens the chooser, and the chooser's result reaches the
 * stored callback.
 */
package com.example.funlivechat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/** Hides the loading overlay once the page has finished loading. */
fun createWebViewClient(showOverlay: MutableState<Boolean>, progress: MutableState<Int>) = object : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Set before hiding, so the fading overlay reads 100% rather than the last reported
        // progress.
        progress.value = 100
        showOverlay.value = false
    }
}

/**
 * Reports the page's load progress, and answers the page's file input: the camera permission is
 * asked first, then a chooser offers the page's file picker plus, when allowed, a camera capture.
 */
fun createWebChromeClient(
    progress: MutableState<Int>,
    activity: MainActivity,
    cameraPermissionLauncher: ActivityResultLauncher<String>,
    fileChooserLauncher: ActivityResultLauncher<Intent>
) = object : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress.value = newProgress
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {
        activity.filePathCallback = filePathCallback
        // Deferred so that the camera check inside runs after the permission answer, not when the
        // page asks.
        activity.pendingOpenChooser = {
            val picker = fileChooserParams.createIntent()
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
            val chooser = Intent.createChooser(picker, null)
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Kept on the activity so that an OK result with no data can be reported as this
                // photo.
                activity.cameraImageUri = activity.createTempImageUri()
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
            }
            fileChooserLauncher.launch(chooser)
        }
        // Asked every time, even when already granted; the chooser opens only after the answer,
        // whether granted or denied.
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        // Returning true takes on the callback, which must then be called exactly once, even on
        // cancel.
        return true
    }
}
