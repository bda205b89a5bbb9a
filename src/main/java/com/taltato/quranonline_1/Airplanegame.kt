/*
 * Shows an HTML game, shipped as a password-protected zip in the app's assets, inside a WebView.
 * At start and on each refresh tap, a coroutine on the main thread shows the loading screen and
 * awaits loadHtmlFromCacheOrUnzip, which runs on a one-at-a-time IO dispatcher to copy and extract
 * the archive and returns the HTML file or null. A file is loaded by URL, and onPageFinished hides
 * the loading screen; on null, a toast appears and the screen is hidden at once. All coroutines
 * share one main-thread scope that onDestroy cancels.
 */
package com.taltato.quranonline_1

import android.annotation.SuppressLint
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
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile

class Airplanegame : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var refreshButton: Button
    private val scope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * The first launch pays for copying and extraction; later calls with forceUpdate false return
     * the existing file at once. Every failure is logged, toasted and turned into null, so callers
     * need only a null check.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(
        zipFileName: String,
        password: String,
        forceUpdate: Boolean = false
    ): File? = withContext(unzipDispatcher) {
        val unzipDir = File(cacheDir, "unzipped")
        val htmlFile = File(unzipDir, "spele/Airplanegame.html")

        // The refresh button passes forceUpdate true, which skips this early return even when the
        // file is present.
        if (htmlFile.exists() && !forceUpdate) {
            return@withContext htmlFile
        }

        // ZipFile is given a File here, so the asset stream is first copied into cacheDir under
        // the same name, replacing any earlier copy.
        val zipFile = File(cacheDir, zipFileName)
        try {
            assets.open(zipFileName).use { input ->
                zipFile.outputStream().use { output ->
                    input.copyTo(output, bufferSize = DEFAULT_BUFFER_SIZE)
                }
            }

            if (!unzipDir.exists()) unzipDir.mkdirs()

            // extractAll writes the archive's entries under unzipDir, so the archive must hold
            // spele/Airplanegame.html for the check below to pass.
            val zip = ZipFile(zipFile, password.toCharArray())
            zip.extractAll(unzipDir.absolutePath)

            // An archive that extracts without error but lacks that path still yields null.
            return@withContext if (htmlFile.exists()) htmlFile else null

        } catch (e: IOException) {
            Log.e("Airplanegame", "IOException during unzipping: ${e.message}", e)
            showToastOnUiThread("IOException: ${e.message}")
            return@withContext null
        } catch (e: Exception) {
            Log.e("Airplanegame", "Exception during unzipping: ${e.message}", e)
            showToastOnUiThread("Exception: ${e.message}")
            return@withContext null
        }
    }

    /**
     * The loader calls this from the IO dispatcher, and a Toast must be shown on the UI thread;
     * runOnUiThread posts it there, or runs it at once if already on it.
     */
    private fun showToastOnUiThread(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_maina)

        // Initialize UI elements
        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)

        // Setup AdView
        val adContainer: FrameLayout = findViewById(R.id.adViewParent)
        AdManager.loadBannerAd(this, adContainer)

        // Setup WebView
        val webView: WebView = findViewById(R.id.webView2)
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSettings.mediaPlaybackRequiresUserGesture = false

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // This runs for every page that finishes loading, including later navigations, not
                // just the first load.
                loadingScreen.visibility = View.GONE  // Hide loading screen after page load
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                return if (url.startsWith("file://")) {
                    false
                } else {
                    view?.loadUrl(url)
                    true
                }
            }
        }

        webView.webChromeClient = WebChromeClient()

        // Load the HTML page
        scope.launch {
            loadingScreen.visibility = View.VISIBLE
            val htmlFile =
                loadHtmlFromCacheOrUnzip("spele.zip", "ZIP_PASSWORD_PLACEHOLDER")
            if (htmlFile != null) {
                webView.loadUrl("file:///${htmlFile.absolutePath}")
            } else {
                showToastOnUiThread("Failed to unzip or load HTML file")
                loadingScreen.visibility = View.GONE
            }
        }

        // Refresh button click listener: force a fresh unzip and reload
        refreshButton.setOnClickListener {
            // Each tap starts a new coroutine; the single-lane dispatcher makes overlapping taps
            // extract one after another.
            scope.launch {
                loadingScreen.visibility = View.VISIBLE
                val htmlFile = loadHtmlFromCacheOrUnzip("spele.zip", "ZIP_PASSWORD_PLACEHOLDER", forceUpdate = true)
                if (htmlFile != null) {
                    webView.loadUrl("file:///${htmlFile.absolutePath}")
                } else {
                    showToastOnUiThread("Failed to unzip or load HTML file")
                    loadingScreen.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After cancellation, no pending load resumes to touch the destroyed views.
        scope.cancel() // Cancel coroutines
    }
}
