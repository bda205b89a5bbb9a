package com.taltato.quranonline_1

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class Blockpuzzlegame : AppCompatActivity() {

    lateinit var refreshButton: Button
    /**
     * Main dispatcher, so launched blocks can touch views between suspending calls; cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)
    lateinit var progressBar: ProgressBar
    lateinit var loadingScreen: View

    /**
     * Loading runs on the IO dispatcher, so toasts are posted back to the UI thread.
     */
    private fun showMessage(message: String) {
        runOnUiThread {
            displayToast(message)
        }
    }

    private fun displayToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns the extracted game page, or null after logging and showing the error.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(zipFileName: String, password: String, forceUpdate: Boolean = false): File? {
        return withContext(unzipDispatcher) {
            try {
                val unzipTargetDir = File(cacheDir, "unzipped")
                val htmlFile = File(unzipTargetDir, "spele/Blockpuzzlegame.html")

                // The cached extraction is reused only while this HTML file exists and no refresh
                // is forced; if the file is missing, the archive is copied and extracted again.
                if (htmlFile.exists() && !forceUpdate) {
                    return@withContext htmlFile  // File exists and no forced update is needed, return this file
                }

                // Copy zip file from assets to cache directory
                val zipFile = File(cacheDir, zipFileName)
                // ZipFile is built from a File, so the packaged asset is first copied into the
                // cache directory, replacing any earlier copy.
                assets.open(zipFileName).use { inputStream ->
                    FileOutputStream(zipFile).use { outputStream ->
                        inputStream.copyTo(outputStream, bufferSize = DEFAULT_BUFFER_SIZE)
                    }
                }

                if (!unzipTargetDir.exists()) {
                    unzipTargetDir.mkdirs()
                }

                // Initialize ZipFile with the password
                val zipFileWithPassword = ZipFile(zipFile, password.toCharArray())
                zipFileWithPassword.extractAll(unzipTargetDir.absolutePath)  // Unzip files in background

                // The archive may extract without this path; callers treat null as a failure to
                // load.
                if (htmlFile.exists()) htmlFile else null
            } catch (e: IOException) {
                Log.e("Blockpuzzlegame", "IOException during unzipping: ${e.message}", e)
                showMessage("IOException: ${e.message}")
                null
            } catch (e: Exception) {
                Log.e("Blockpuzzlegame", "Exception during unzipping: ${e.message}", e)
                showMessage("Exception: ${e.message}")
                null
            }
        }
    }

    /**
     * Always re-extracts the archive, then reloads the page.
     */
    private fun reloadHtml(webView: WebView, view: View) {
        scope.launch {
            loadingScreen.visibility = View.VISIBLE

            // Force update of the unzipped files
            val htmlFile = loadHtmlFromCacheOrUnzip("spele.zip", "ZIP_PASSWORD_PLACEHOLDER", forceUpdate = true)

            // Reload HTML; on success the overlay stays until onPageFinished hides it.
            if (htmlFile != null) {
                webView.loadUrl("file:///${htmlFile.absolutePath}")
            } else {
                showMessage("Failed to unzip or load HTML file")
                loadingScreen.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force the activity to be in portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_maina)

        // Initialize ProgressBar and LoadingScreen
        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)

        val adContainer: FrameLayout = findViewById(R.id.adViewParent)
        AdManager.loadBannerAd(this, adContainer)

        val webView: WebView = findViewById(R.id.webView2)
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true  // Allow access to file system
        webSettings.allowContentAccess = true  // Allow content provider access
        webSettings.domStorageEnabled = true  // Enable DOM storage
        webSettings.loadsImagesAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK  // Use cached resources when available
        webSettings.mediaPlaybackRequiresUserGesture = false  // Allow media playback without user gesture

        // Set the WebViewClient to handle page loading
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loadingScreen.visibility = View.GONE // Hide loading screen when page is fully loaded
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // Local files from the extracted game load normally; every other URL is kept
                // inside this WebView.
                if (url.startsWith("file://")) {
                    return false // Let the WebView load local file URLs itself
                }
                view?.loadUrl(url) // Load other URLs within the WebView
                return true
            }
        }

        // Set a WebChromeClient
        webView.webChromeClient = WebChromeClient()

        scope.launch {
            loadingScreen.visibility = View.VISIBLE
            // Unzip and load HTML off the main thread
            val htmlFile = loadHtmlFromCacheOrUnzip("spele.zip", "ZIP_PASSWORD_PLACEHOLDER")  // Password Here
            if (htmlFile != null) {
                // Load the HTML content into the WebView
                webView.loadUrl("file:///${htmlFile.absolutePath}")
            } else {
                showMessage("Failed to unzip or load HTML file")
                // On success the overlay stays until onPageFinished hides it.
                loadingScreen.visibility = View.GONE
            }
        }

        refreshButton.setOnClickListener {
            reloadHtml(webView, it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending unzip or load so it does not touch views after the activity is gone.
        scope.cancel()
    }
}
