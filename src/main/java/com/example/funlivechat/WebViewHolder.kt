package com.example.funlivechat

import android.webkit.WebView
import androidx.lifecycle.ViewModel

/**
 * Holds the WebView across configuration changes; it references the first Activity context.
 */
class WebViewHolder : ViewModel() {
    var webView: WebView? = null
}
