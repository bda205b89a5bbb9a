/*
 * Shows a bundled HTML package in a WebView. A password-protected zip asset is copied into the
 * cache directory and extracted under "unzipped", and its store001/index.html is loaded as a file
 * URL. onCreate sets up the views and WebView, then starts a main-thread coroutine that calls
 * loadHtmlFromCacheOrUnzip; the refresh button runs the same path with forceUpdate set. The
 * loading screen is shown before each load and hidden by onPageFinished or on failure. onDestroy
 * cancels the coroutine scope and stops any page speech.
 */
package com.taltato.quranonline_1

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile

class Store001 : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var refreshButton: Button
    /**
     * Not tied to the activity lifecycle, so onDestroy cancels it by hand; UI steps in its
     * coroutines run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Returns the extracted index.html, or null on any failure. For example, on first launch with
     * no cache the asset is copied and extracted and the file is returned; on a later launch the
     * cache check returns the file at once without touching the zip.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(
        zipFileName: String,
        password: String,
        forceUpdate: Boolean = false
    ): File? {
        return withContext(unzipDispatcher) {
            val unzipDir = File(cacheDir, "unzipped")
            val htmlFile = File(unzipDir, "store001/index.html")
            // A forced refresh skips this shortcut even when the page is already extracted.
            if (htmlFile.exists() && !forceUpdate) {
                return@withContext htmlFile
            }
            val assetFile = File(cacheDir, zipFileName)
            try {
                // With forceUpdate the cached zip is overwritten from the asset even if it exists.
                if (!assetFile.exists() || forceUpdate) {
                    assets.open(zipFileName).use { inputStream ->
                        assetFile.outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream, bufferSize = DEFAULT_BUFFER_SIZE)
                        }
                    }
                }
                if (!unzipDir.exists()) {
                    unzipDir.mkdirs()
                }
                val zipFile = ZipFile(assetFile, password.toCharArray())
                zipFile.extractAll(unzipDir.absolutePath)
                // Extraction can succeed on an archive without store001/index.html, so the file is
                // checked again.
                return@withContext if (htmlFile.exists()) htmlFile else null
            } catch (e: IOException) {
                Log.e("store001", "IOException during unzipping: ${e.message}", e)
                // This block runs on the IO dispatcher, so the toast has to be posted to the UI
                // thread.
                showToastOnUiThread("IOException: ${e.message}")
            } catch (e: Exception) {
                Log.e("store001", "Exception during unzipping: ${e.message}", e)
                showToastOnUiThread("Exception: ${e.message}")
            }
            return@withContext null
        }
    }
    private fun onRefreshClick(view: View) {
        // Forces a fresh copy and extraction, then reloads the page the same way onCreate does.
        scope.launch {
            loadingScreen.visibility = View.VISIBLE
            val htmlFile = loadHtmlFromCacheOrUnzip(
                zipFileName = "store001.zip",
                password = "ZIP_PASSWORD_PLACEHOLDER",
                forceUpdate = true
            )
            htmlFile?.let {
                webView.loadUrl("file:///${it.absolutePath}")
            } ?: run {
                showToastOnUiThread("Failed to unzip or load HTML file.")
                // No page load starts on failure, so onPageFinished never fires and the loading
                // screen must be hidden here.
                loadingScreen.visibility = View.GONE
            }
        }
    }

    private fun showToastOnUiThread(message: String) {
        runOnUiThread {
            makeToast(message)
        }
    }

    /**
     * Helper function to show a Toast message.
     */
    private fun makeToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
    fun stopVoice() {
        if (::webView.isInitialized) {
            // The script's value comes back as JSON; when it yields undefined, whether or not
            // responsiveVoice exists, the result is the string "null".
            webView.evaluateJavascript("if (typeof responsiveVoice !== 'undefined') { responsiveVoice.cancel(); }") { result ->
                onVoiceStopResult(result)
            }
        } else {
            Log.w("store001", "webView is not initialized; cannot stop voice.")
        }
    }
    private fun onVoiceStopResult(result: String?) {
        // Compares with the string "null", not a Kotlin null.
        if (result == "null") {
            Log.d("store001", "Voice stopped successfully.")
        } else {
            Log.e("store001", "Error stopping voice: $result")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_maina)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)
        webView = findViewById(R.id.webView2)
        AdManager.loadBannerAd(this, findViewById(R.id.adViewParent))
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            // Cached resources are used when present, even if stale; the network is used only when
            // nothing is cached.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // Lets page audio start without a user tap.
            mediaPlaybackRequiresUserGesture = false
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs for every finished page, including pages reached by links.
                loadingScreen.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // Any non-file URL is blocked by returning true, and a toast is shown; a null
                // request becomes the string "null" and is blocked too.
                return if (!url.startsWith("file://")) {
                    showToastOnUiThread("Internet connection is required to load external URLs.")
                    true
                } else {
                    false
                }
            }
        }

        webView.webChromeClient = WebChromeClient()
        // The first load reuses an already-extracted page if one exists.
        scope.launch {
            loadingScreen.visibility = View.VISIBLE
            val htmlFile = loadHtmlFromCacheOrUnzip(
                zipFileName = "store001.zip",
                password = "ZIP_PASSWORD_PLACEHOLDER"
            )
            htmlFile?.let {
                webView.loadUrl("file:///${it.absolutePath}")
            } ?: run {
                showToastOnUiThread("Failed to unzip or load HTML file.")
                loadingScreen.visibility = View.GONE
            }
        }
        refreshButton.setOnClickListener { onRefreshClick(it) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through the WebView's history first and closes the activity only when
                // there is nothing left.
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        stopVoice()
    }
}
