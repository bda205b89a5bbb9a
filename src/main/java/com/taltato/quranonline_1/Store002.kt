/*
 * Shows a page packed in a password-protected zip from the app's assets in a portrait WebView. On
 * launch, a main-thread coroutine calls loadHtmlFromCacheOrUnzip, which copies the zip into
 * cacheDir, extracts it under cacheDir/unzipped and returns store002/index.html. An existing
 * extraction is reused unless the refresh button forces a fresh copy and extraction. The loading
 * screen stays up until the page finishes or loading fails. onDestroy cancels the scope and
 * silences any page speech.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import net.lingala.zip4j.ZipFile

class Store002 : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var loadingScreen: View
    lateinit var refreshButton: Button
    /**
     * Coroutines launched here resume on the main thread, so they can touch views after the
     * suspending unzip; the scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Returns index.html or null, never throwing: every failure is logged and toasted, so callers
     * only test for null. Example: on the first launch there is no index.html, so the zip is
     * copied, extracted and the file returned; on a later launch index.html exists and is returned
     * at once without touching the zip.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(zipFileName: String, password: String, forceUpdate: Boolean = false): File? {
        return withContext(unzipDispatcher) {
            val extractPath = File(cacheDir, "unzipped")
            val htmlFile = File(extractPath, "store002/index.html")

            // The cache check looks only at index.html, so any earlier extraction that produced it
            // counts as ready.
            if (htmlFile.exists() && !forceUpdate) {
                return@withContext htmlFile
            }

            val zipFile = File(cacheDir, zipFileName)

            try {
                // forceUpdate overwrites the cached zip copy; otherwise an existing copy is reused
                // as is.
                if (!zipFile.exists() || forceUpdate) {
                    assets.open(zipFileName).use { inputStream ->
                        FileOutputStream(zipFile).use { outputStream ->
                            inputStream.copyTo(outputStream, DEFAULT_BUFFER_SIZE)
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e("store002", "IOException during unzipping: ${e.message}", e)
                showMessage("IOException: ${e.message}")
                return@withContext null
            } catch (e: Exception) {
                Log.e("store002", "Exception during unzipping: ${e.message}", e)
                showMessage("Exception: ${e.message}")
                return@withContext null
            }

            try {
                if (!extractPath.exists()) {
                    extractPath.mkdirs()
                }

                // All entries land under unzipped, so the archive must hold a store002 folder with
                // index.html for the check below to pass.
                val zip = ZipFile(zipFile, password.toCharArray())
                zip.extractAll(extractPath.absolutePath)

                // An archive that extracts but lacks index.html returns null without its own
                // toast; the caller then shows the generic failure message.
                return@withContext if (htmlFile.exists()) htmlFile else null
            } catch (e: IOException) {
                Log.e("store002", "IOException during unzipping: ${e.message}", e)
                showMessage("IOException: ${e.message}")
            } catch (e: Exception) {
                Log.e("store002", "Exception during unzipping: ${e.message}", e)
                showMessage("Exception: ${e.message}")
            }

            return@withContext null
        }
    }

    /**
     * Called from the IO dispatcher inside withContext, so the Toast is posted to the UI thread.
     */
    private fun showMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun stopVoice() {
        if (::webView.isInitialized) {
            // An if statement evaluates to undefined, which WebView reports to the callback as the
            // string "null"; any other result is logged as an error.
            webView.evaluateJavascript(
                "if (typeof responsiveVoice !== 'undefined') { responsiveVoice.cancel(); }"
            ) { result ->
                if (result == "null") {
                    Log.d("store002", "Voice stopped successfully.")
                } else {
                    Log.e("store002", "Error stopping voice: $result")
                }
            }
        } else {
            Log.w("store002", "webView is not initialized; cannot stop voice.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_maina)

        // Enable secure mode to prevent screenshots
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)
        webView = findViewById(R.id.webView2)

        val adContainer = findViewById<FrameLayout>(R.id.adViewParent)
        // The banner is loaded into adViewParent separately from the page load.
        AdManager.loadBannerAd(this, adContainer)

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Lets the page start audio without a tap.
        webSettings.mediaPlaybackRequiresUserGesture = false

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hides the loading screen when a page load completes; when no file is found, the
                // coroutines below hide it themselves.
                loadingScreen.visibility = View.GONE
            }

            // Only local file URLs are loaded; anything else is blocked
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // A null request becomes the string "null" and is blocked as well. Returning true
                // cancels the navigation; false lets WebView load the file URL itself.
                if (!url.startsWith("file://")) {
                    showMessage("Internet connection is required to load external URLs.")
                    return true
                }
                return false
            }
        }

        webView.webChromeClient = WebChromeClient()

        scope.launch {
            loadingScreen.visibility = View.VISIBLE
            // Suspends while the unzip runs, so the main thread is not blocked.
            val htmlFile = loadHtmlFromCacheOrUnzip("store002.zip", "ZIP_PASSWORD_PLACEHOLDER")

            if (htmlFile != null) {
                webView.loadUrl("file:///${htmlFile.absolutePath}")
            } else {
                showMessage("Failed to unzip or load HTML file.")
                loadingScreen.visibility = View.GONE
            }
        }

        refreshButton.setOnClickListener {
            // forceUpdate re-copies and re-extracts even when cached; the single-thread unzip
            // dispatcher makes this wait for a load still in progress.
            scope.launch {
                loadingScreen.visibility = View.VISIBLE
                val htmlFile = loadHtmlFromCacheOrUnzip(
                    "store002.zip",
                    "ZIP_PASSWORD_PLACEHOLDER",
                    forceUpdate = true
                )

                if (htmlFile != null) {
                    webView.loadUrl("file:///${htmlFile.absolutePath}")
                } else {
                    showMessage("Failed to unzip or load HTML file.")
                    loadingScreen.visibility = View.GONE
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history and closes the activity only when there is
                // none.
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
        // After cancellation a pending load no longer resumes to update views.
        scope.cancel()
        // The WebView reference is still set here, so the cancel script can run.
        stopVoice()
    }
}
