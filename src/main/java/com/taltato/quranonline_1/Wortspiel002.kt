/*
 * Shows a word game packed as a password-protected ZIP asset, playing its extracted HTML in a
 * WebView limited to local file URLs. On start, a main-thread coroutine shows the loading screen
 * and awaits loadHtmlFromCacheOrUnzip on a single-thread IO dispatcher. It then loads the page or
 * toasts a failure. The refresh button repeats this with forceUpdate set, so the asset is copied
 * and extracted again. The cache folder "unzipped" is shared by both paths. onDestroy cancels the
 * coroutine scope and asks the page to stop speech.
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
import android.widget.FrameLayout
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

class Wortspiel002 : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var refreshButton: Button

    /**
     * Launches here run on the main thread, so they can touch views directly around the suspending
     * unzip call. The scope is cancelled in onDestroy.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_maina)

        // Secure content
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Initialize UI components
        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)
        webView = findViewById(R.id.webView2)

        // Load Ad
        val adViewParent: FrameLayout = findViewById(R.id.adViewParent)
        AdManager.loadBannerAd(this, adViewParent)

        // Configure WebView settings
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            // Cached resources are used when present, so the page can load from cache without a
            // network.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            mediaPlaybackRequiresUserGesture = false // Enable media playback
        }

        // WebView Client for page load handling and restricting URL loading
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loadingScreen.visibility = View.GONE // Hide loading screen once the page loads
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                return if (!url.startsWith("file://")) {
                    showMessage("Internet connection is required to load external URLs.")
                    true // Block the request
                } else {
                    false // Allow local file URLs to load normally
                }
            }
        }

        // Default WebChromeClient
        webView.webChromeClient = WebChromeClient()

        // Load HTML from cache or unzip the file
        coroutineScope.launch {
            // The loading screen is shown before suspending. It is hidden either by onPageFinished
            // or by the failure branch below.
            loadingScreen.visibility = View.VISIBLE
            val htmlFile = loadHtmlFromCacheOrUnzip("wortspiel.zip", "ZIP_PASSWORD_PLACEHOLDER")
            if (htmlFile != null) {
                webView.loadUrl("file:///${htmlFile.absolutePath}")
            } else {
                showMessage("Failed to unzip or load HTML file.")
                loadingScreen.visibility = View.GONE
            }
        }

        refreshButton.setOnClickListener {
            onRefreshClick(it)
        }

        // Handle back navigation
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Guards against the callback firing before onCreate has assigned the WebView.
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Runs the same load path as onCreate, but with forceUpdate so any cached HTML is ignored.
     */
    private fun onRefreshClick(view: View) {
        // Force re-unzip of the file and reload the WebView
        coroutineScope.launch {
            loadingScreen.visibility = View.VISIBLE
            val htmlFile = loadHtmlFromCacheOrUnzip("wortspiel.zip", "ZIP_PASSWORD_PLACEHOLDER", forceUpdate = true)
            if (htmlFile != null) {
                webView.loadUrl("file:///${htmlFile.absolutePath}")
            } else {
                showMessage("Failed to unzip or load HTML file.")
                loadingScreen.visibility = View.GONE
            }
        }
    }

    /**
     * Returns the extracted HTML file, or null if extraction fails or does not produce it. Without
     * forceUpdate, an existing 002.html under cacheDir/unzipped is returned without touching the
     * ZIP. Otherwise the ZIP is copied from assets to cacheDir when missing or forced, and fully
     * extracted into the folder. Because unzipDispatcher allows one task at a time, two
     * overlapping calls extract one after the other.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(zipFileName: String, password: String, forceUpdate: Boolean = false): File? {
        return withContext(unzipDispatcher) {
            val extractFolder = File(cacheDir, "unzipped")
            val htmlFile = File(extractFolder, "wortspiel/002.html")

            // If the file exists and forceUpdate is false, reuse the cached file
            if (htmlFile.exists() && !forceUpdate) {
                return@withContext htmlFile
            }

            val zipFile = File(cacheDir, zipFileName)
            try {
                // With forceUpdate the asset copy overwrites the cached ZIP, so extraction always
                // reads the packaged archive.
                if (!zipFile.exists() || forceUpdate) {
                    // Copy the ZIP to the cache directory if not already there or force reload
                    assets.open(zipFileName).use { inputStream ->
                        zipFile.outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream, bufferSize = DEFAULT_BUFFER_SIZE)
                        }
                    }
                }

                // Extraction writes beneath this folder, so it is created first if absent.
                if (!extractFolder.exists()) {
                    extractFolder.mkdirs()
                }

                // Extract the ZIP file
                val zip4jFile = ZipFile(zipFile, password.toCharArray())
                zip4jFile.extractAll(extractFolder.absolutePath)

                // The archive must contain wortspiel/002.html; if extraction succeeds without
                // producing it, null is returned and the caller reports a failure.
                if (htmlFile.exists()) htmlFile else null
            } catch (e: IOException) {
                // IOException is matched before the general Exception. Each handler logs, toasts
                // via showMessage and yields null, so no exception reaches the caller.
                Log.e("wortspiel002", "IOException during unzipping: ${e.message}", e)
                showMessage("IOException: ${e.message}")
                null
            } catch (e: Exception) {
                Log.e("wortspiel002", "Exception during unzipping: ${e.message}", e)
                showMessage("Exception: ${e.message}")
                null
            }
        }
    }

    /**
     * Posts to the UI thread because callers include the IO dispatcher inside
     * loadHtmlFromCacheOrUnzip.
     */
    private fun showMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The typeof guard keeps the script from throwing on pages that never defined responsiveVoice.
     */
    private fun stopVoice() {
        if (::webView.isInitialized) {
            webView.evaluateJavascript("if (typeof responsiveVoice !== 'undefined') { responsiveVoice.cancel(); }") { response ->
                logVoiceStopResult(response)
            }
        } else {
            Log.w("Wortspiel002", "webView is not initialized; cannot stop voice.")
        }
    }

    private fun logVoiceStopResult(response: String?) {
        // The callback receives the script's result as a JSON string. Only the literal "null" is
        // logged as success; any other value is logged as an error.
        if (response == "null") {
            Log.d("Wortspiel002", "Voice stopped successfully.")
        } else {
            Log.e("Wortspiel002", "Error stopping voice: $response")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first stops launched coroutines from resuming and touching views after
        // destruction.
        coroutineScope.cancel() // Cancel running coroutines
        stopVoice() // Stop voice when the activity is destroyed
    }
}
