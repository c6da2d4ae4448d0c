/*
 * Launches MainActivity under Robolectric and checks several behaviours: full-screen window
 * insets, the WebView's settings and first load, the Compose overlay's progress text and fade, the
 * file-upload path from permission request to chooser result, and that recreation keeps the
 * WebView. Compose frames are stepped by hand before its semantics tree is read.
 */
package com.example.funlivechat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Starts MainActivity from the launcher's intent, as Android's launcher would. */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /**
     * Depth-first: returns the view itself when it has the type, else the first match among its
     * children in child order, or null when nothing in the subtree matches.
     */
    private fun <T> find(view: View, type: Class<T>): T? =
        if (type.isInstance(view)) type.cast(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    private fun webView(activity: Activity) = find(activity.window.decorView, WebView::class.java)!!

    private fun root(activity: Activity) = find(activity.window.decorView, RootForTest::class.java)!!

    /** Lets [ms] pass frame by frame; Robolectric draws nothing, so Compose's layout pass, where a fade starts, is run by hand. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun frames(activity: Activity, ms: Long) {
        // With the choreographer paused, frames come only as the looper clock moves, so each 1 ms
        // step plus a forced layout pass advances animations by exactly that much; 150 gives 150
        // steps.
        ShadowChoreographer.setPaused(true)
        repeat(ms.toInt()) { looper.idleFor(Duration.ofMillis(1)); root(activity).measureAndLayoutForTest() }
    }

    /** The texts that Compose shows, from its semantics tree. */
    private fun texts(activity: Activity): List<String> {
        // Runs 20 ms of frames first, so a state change made just before is composed before the
        // tree is read.
        frames(activity, 20)
        // Each merged node carries a list of texts; flattening gives one list for the screen, such
        // as ["42%"] after progress 42.
        return root(activity).semanticsOwner.getAllSemanticsNodes(true).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }

    /**
     * Fixed file-input parameters (image types, no capture, a plain GET_CONTENT intent), with only
     * the mode depending on multiple.
     */
    private fun params(multiple: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** The page's file input asks, the camera permission is answered, the chooser returns: the chooser and what reached the page.
     * Only uploadResults grants the camera: FileProvider keeps the roots of the first test's cache folder in a static cache. */
    private fun upload(granted: Boolean, resultCode: Int, data: Intent?, multiple: Boolean = false): Pair<Intent, List<Array<Uri>?>> {
        // Permissions on the application shadow outlast a call, so each upload starts from denied,
        // even after an earlier call in the same test granted it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val activity = launch().get()
        val webView = webView(activity)
        // Every call of the page's callback is recorded, so a later single() also checks that it
        // was called exactly once.
        val got = mutableListOf<Array<Uri>?>()
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { got += it }, params(multiple)))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Granted before the result arrives, because the client checks the permission itself when
        // it builds the chooser and does not read the result's grant array.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (granted) 0 else -1))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Delivers the chooser's result to the activity, which passes it on to the recorded
        // callback.
        shadowOf(activity).receiveResult(chooser, resultCode, data)
        return chooser to got
    }

    @Test
    fun startsFullScreen() {
        val window = launch().get().window
        val statusBarShown = { looper.idle(); window.decorView.rootWindowInsets.isVisible(WindowInsetsCompat.Type.statusBars()) }
        assertFalse(window.decorFitsSystemWindows())
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.insetsController!!.systemBarsBehavior)
        assertFalse(statusBarShown())
        // Showing the bar by hand and then regaining focus must hide it again, so the activity
        // re-hides the bars when its window gets focus.
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.statusBars())
        assertTrue(statusBarShown())
        (window.context as Activity).onWindowFocusChanged(true)
        assertFalse(statusBarShown())
    }

    @Test
    fun loadsChatPage() {
        val webView = webView(launch().get())
        // The chat page is the first URL loaded at launch.
        assertEquals("https://direct.lc.chat/LICENSE_ID_2/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun overlayShowsProgressThenFades() {
        val activity = launch().get()
        val webView = webView(activity)
        assertEquals(listOf("0%"), texts(activity))
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 42)
        assertEquals(listOf("42%"), texts(activity))
        // After onPageFinished the text jumps to 100% and the fade starts. 150 ms plus the 20 ms
        // in texts puts the first check at 170 ms, while the text is still visible. The second
        // check comes at 340 ms, after the text is gone.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        frames(activity, 150)
        assertEquals(listOf("100%"), texts(activity))
        frames(activity, 150)
        assertEquals(emptyList<String>(), texts(activity))
    }

    @Test
    fun uploadsPickedFile() {
        val file = Uri.parse("content://files/1")
        // With the camera denied, the picked file's URI reaches the page as a one-element array,
        // in one callback call.
        assertArrayEquals(arrayOf(file), upload(false, Activity.RESULT_OK, Intent().setData(file)).second.single())
    }

    @Test
    fun uploadResults() {
        val (a, b) = Uri.parse("content://files/1") to Uri.parse("content://files/2")
        val several = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        val (denied, files) = upload(false, Activity.RESULT_OK, several, multiple = true)
        assertArrayEquals(arrayOf(a, b), files.single())
        // Without the camera permission, the chooser gets no camera entry.
        assertNull(denied.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        // The picker sits in the chooser's EXTRA_INTENT and keeps multiple selection on in
        // multiple mode.
        assertTrue(denied.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // With the camera granted, an OK result without data is reported as the camera's output
        // URI.
        val (chooser, photo) = upload(true, Activity.RESULT_OK, null)
        val uri = photo.single()!!.single()
        assertEquals("content://com.example.funlivechat.fileprovider", "${uri.scheme}://${uri.authority}")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals(uri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
        // The photo's target file exists in the cache's images folder, named by the URI's last
        // segment.
        assertTrue(File(app.cacheDir, "images/${uri.lastPathSegment}").isFile)

        // A cancelled chooser still calls back once, with an empty array rather than null.
        assertEquals(0, upload(true, Activity.RESULT_CANCELED, null).second.single()!!.size)
    }

    @Test
    fun keepsPageOnRecreation() {
        val controller = launch()
        val webView = webView(controller.get())
        webView.loadUrl("about:blank")
        controller.recreate()
        val activity = controller.get()
        // The same WebView instance survives recreation, with its page kept and no overlay text.
        assertSame(webView, webView(activity))
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertEquals(emptyList<String>(), texts(activity))
        // The new activity still runs the file-input path and requests the permission.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, {}, params(false))
        assertNotNull(shadowOf(activity).lastRequestedPermission)
    }
}
