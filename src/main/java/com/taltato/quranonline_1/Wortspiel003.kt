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
import java.io.FileOutputStream
import java.io.IOException

import kotlin.io.copyTo
import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.lingala.zip4j.ZipFile

class Wortspiel003 : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var refreshButton: Button
    private val scope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)

    private suspend fun loadHtmlFromCacheOrUnzip(zipFileName: String, password: String, forceUpdate: Boolean = false): File? {
        return withContext(unzipDispatcher) {
            val outputDir = File(cacheDir, "unzipped")
            val htmlFile = File(outputDir, "wortspiel/003.html")

            // Return cached file if exists and no force refresh is needed
            if (htmlFile.exists() && !forceUpdate) {
                return@withContext htmlFile
            }

            // Ensure we have the zip file from assets
            val zipFile = File(cacheDir, zipFileName)

            try {
                if (!zipFile.exists() || forceUpdate) {
                    assets.open(zipFileName).use { inputStream ->
                        FileOutputStream(zipFile).use { outputStream ->
                            inputStream.copyTo(outputStream, DEFAULT_BUFFER_SIZE)
                        }
                    }
                }

                // Extract ZIP
                if (!outputDir.exists()) {
                    outputDir.mkdirs()
                }

                val zFile = ZipFile(zipFile, password.toCharArray())
                zFile.extractAll(outputDir.absolutePath)

                // Check if HTML file exists after extraction
                return@withContext if (htmlFile.exists()) htmlFile else null
            } catch (e: IOException) {
                Log.e("Wortspiel003", "IOException during unzipping: ${e.message}", e)
                showMessage("IOException: ${e.message}")
                return@withContext null
            } catch (e: Exception) {
                Log.e("Wortspiel003", "Exception during unzipping: ${e.message}", e)
                showMessage("Exception: ${e.message}")
                return@withContext null
            }
        }
    }

    private fun showMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun stopVoice() {
        if (::webView.isInitialized) {
            // Execute JavaScript to stop ResponsiveVoice speech
            webView.evaluateJavascript("if (typeof responsiveVoice !== 'undefined') { responsiveVoice.cancel(); }") { resultMessage ->
                // Handle the result message from JavaScript execution
                if (resultMessage == "null") {
                    Log.d("Wortspiel003", "Voice stopped successfully.")
                } else {
                    Log.e("Wortspiel003", "Error stopping voice: $resultMessage")
                }
            }
        } else {
            Log.w("Wortspiel003", "webView is not initialized; cannot stop voice.")
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Force the app to always open in portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_maina)

        // Prevent screenshots and screen recording
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton) // Initialize the refresh button
        webView = findViewById(R.id.webView2)

        val adViewParent: FrameLayout = findViewById(R.id.adViewParent)
        AdManager.loadBannerAd(this, adViewParent)

        // Configure WebView settings
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK // لاستخدام كش WebView بكامل طاقته
            mediaPlaybackRequiresUserGesture = false // Allow media playback without gesture
        }

        // WebView Client Configuration
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                loadingScreen.visibility = View.GONE // Hide loading screen when page is loaded
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                return if (url.startsWith("file://")) {
                    // Allow internal loading of local file URLs
                    false
                } else {
                    // Block loading external URLs if they aren't from assets
                    showMessage("Internet connection is required to load external URLs.")
                    true
                }
            }
        }

        webView.webChromeClient = WebChromeClient()

        // Start loading the HTML content
        scope.launch {
            loadingScreen.visibility = View.VISIBLE // Show loading screen while loading content

            val htmlFile = loadHtmlFromCacheOrUnzip("wortspiel.zip", "ZIP_PASSWORD_PLACEHOLDER")
            if (htmlFile != null) {
                webView.loadUrl("file:///${htmlFile.absolutePath}")
            } else {
                showMessage("Failed to unzip or load HTML file.")
                loadingScreen.visibility = View.GONE // Hide loading screen if error occurs
            }
        }

        // Handle the refresh button click
        refreshButton.setOnClickListener {
            // Start a coroutine to handle loading and refreshing
            scope.launch {
                // Show the loading screen
                loadingScreen.visibility = View.VISIBLE

                // Attempt to load and refresh HTML content
                val refreshedHtmlFile = loadHtmlFromCacheOrUnzip("wortspiel.zip", "ZIP_PASSWORD_PLACEHOLDER", forceUpdate = true)

                // If the file is loaded successfully, load it in the WebView
                if (refreshedHtmlFile != null) {
                    webView.loadUrl("file:///${refreshedHtmlFile.absolutePath}")
                } else {
                    // Show a message if there was an error
                    showMessage("Failed to unzip or load HTML file.")
                    loadingScreen.visibility = View.GONE // Hide loading screen if error occurs
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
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
        scope.cancel() // Cancel any ongoing coroutines
        stopVoice() // Stop voice synthesis
    }
}
