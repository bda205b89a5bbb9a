/*
 * Shows a password-protected HTML word game in a WebView by extracting it from an app asset zip
 * into the cache directory. onCreate sets up the window and WebView, then starts a main-thread
 * coroutine that calls loadHtmlFromCacheOrUnzip. That method switches to a single-thread IO
 * dispatcher, reuses a page that was already extracted or copies and extracts the archive, and
 * returns the page file or null. The refresh button runs the same path with forceUpdate, so the
 * archive is copied and extracted again. Errors are shown as toasts through showOnUiThread, and
 * onDestroy cancels the coroutine scope before asking the page to stop speech.
 */
package com.taltato.quranonline_1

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
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.lingala.zip4j.ZipFile

class Wortspiel004 : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var refreshButton: Button
    /**
     * Runs on the main thread, so launched blocks can touch views directly around their suspending
     * calls; onDestroy cancels it, which drops any load still in progress.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_maina)

        // FLAG_SECURE keeps the window contents out of screenshots and screen recordings.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)
        webView = findViewById(R.id.webView2)

        val adViewParent = findViewById<FrameLayout>(R.id.adViewParent)
        AdManager.loadBannerAd(this, adViewParent)

        val webViewSettings = webView.settings
        webViewSettings.javaScriptEnabled = true
        webViewSettings.allowFileAccess = true
        webViewSettings.allowContentAccess = true
        webViewSettings.domStorageEnabled = true
        webViewSettings.loadsImagesAutomatically = true
        webViewSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webViewSettings.mediaPlaybackRequiresUserGesture = false

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The loading screen stays visible from the coroutine's start until a page
                // finishes loading; it is hidden earlier only when loading fails.
                loadingScreen.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // Returning true cancels the navigation, so every non-file URL is blocked with a
                // toast, and a null request becomes the string "null" and is blocked too; file
                // URLs return false and load normally.
                return if (!url.startsWith("file://")) {
                    showOnUiThread("Internet connection is required to load external URLs.")
                    true
                } else {
                    false
                }
            }
        }

        webView.webChromeClient = WebChromeClient()

        coroutineScope.launch {
            loadingScreen.visibility = View.VISIBLE
            val unzippedHtmlFile = loadHtmlFromCacheOrUnzip("wortspiel.zip", "ZIP_PASSWORD_PLACEHOLDER")
            if (unzippedHtmlFile != null) {
                webView.loadUrl("file:///${unzippedHtmlFile.absolutePath}")
            } else {
                showOnUiThread("Failed to unzip or load HTML file.")
                loadingScreen.visibility = View.GONE
            }
        }

        refreshButton.setOnClickListener {
            coroutineScope.launch {
                loadingScreen.visibility = View.VISIBLE
                // forceUpdate bypasses both the extracted page and the copied archive, so the
                // current asset replaces what was extracted before.
                val refreshedHtmlFile = loadHtmlFromCacheOrUnzip("wortspiel.zip", "ZIP_PASSWORD_PLACEHOLDER", forceUpdate = true)
                if (refreshedHtmlFile != null) {
                    webView.loadUrl("file:///${refreshedHtmlFile.absolutePath}")
                } else {
                    showOnUiThread("Failed to unzip or load HTML file.")
                    loadingScreen.visibility = View.GONE
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The isInitialized check guards the lateinit field; without web history the back
                // press closes the activity.
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * On a first launch with an empty cache, this copies wortspiel.zip, extracts it under
     * cache/unzipped, and returns cache/unzipped/wortspiel/004.html if the archive holds that
     * entry. Later launches return that file at once without opening the zip.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(zipFileName: String, password: String, forceUpdate: Boolean = false): File? {
        return withContext(unzipDispatcher) {
            val unzippedDir = File(cacheDir, "unzipped")
            val htmlFile = File(unzippedDir, "wortspiel/004.html")

            if (htmlFile.exists() && !forceUpdate) {
                return@withContext htmlFile
            }

            // The archive is copied from the assets into the cache root before extraction
            val zipFile = File(cacheDir, zipFileName)

            try {
                // The copied archive is reused for later extractions unless forceUpdate is set, in
                // which case the asset is copied over it.
                if (!zipFile.exists() || forceUpdate) {
                    assets.open(zipFileName).use { inputStream ->
                        FileOutputStream(zipFile).use { outputStream ->
                            inputStream.copyTo(outputStream, DEFAULT_BUFFER_SIZE)
                        }
                    }
                }

                if (!unzippedDir.exists()) {
                    unzippedDir.mkdirs()
                }

                val zip4jFile = ZipFile(zipFile, password.toCharArray())
                zip4jFile.extractAll(unzippedDir.absolutePath)

                // Extraction can succeed and still lack the expected entry, which gives null just
                // as a failure does.
                return@withContext if (htmlFile.exists()) htmlFile else null
            } catch (e: IOException) {
                Log.e("Wortspiel004", "IOException during unzipping: ${e.message}", e)
                showOnUiThread("IOException: ${e.message}")
                return@withContext null
            } catch (e: Exception) {
                Log.e("Wortspiel004", "Exception during unzipping: ${e.message}", e)
                showOnUiThread("Exception: ${e.message}")
                return@withContext null
            }
        }
    }

    /**
     * Called from the IO dispatcher and from WebViewClient callbacks, so the toast is posted to
     * the main thread.
     */
    private fun showOnUiThread(message: String) {
        runOnUiThread {
            showToast(message)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun stopVoice() {
        if (::webView.isInitialized) {
            // Cancels responsiveVoice speech only if the page defined it, so pages without it run
            // the script harmlessly.
            val jsToStopVoice = "if (typeof responsiveVoice !== 'undefined') { responsiveVoice.cancel(); }"
            webView.evaluateJavascript(jsToStopVoice) { result ->
                logVoiceStopResult(result)
            }
        } else {
            Log.w("Wortspiel004", "webView is not initialized; cannot stop voice.")
        }
    }

    private fun logVoiceStopResult(result: String?) {
        // The callback receives the script's result as a JSON string; only "null" is logged as
        // success, and any other value is logged as an error.
        if (result == "null") {
            Log.d("Wortspiel004", "Voice stopped successfully.")
        } else {
            Log.e("Wortspiel004", "Error stopping voice: $result")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
        // Stopping speech here keeps audio started by the page from continuing after the activity
        // is destroyed.
        stopVoice()
    }
}
