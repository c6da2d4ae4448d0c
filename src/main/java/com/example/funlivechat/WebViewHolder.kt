package com.example.funlivechat

import android.webkit.WebView
import androidx.lifecycle.ViewModel

/**
 * Holds the WebView across configuration changes; its context wraps the current Activity, and it is
 * destroyed when the screen is gone for good.
 */
class WebViewHolder : ViewModel() {
    var webView: WebView? = null

    override fun onCleared() {
        webView?.destroy()
    }
}
