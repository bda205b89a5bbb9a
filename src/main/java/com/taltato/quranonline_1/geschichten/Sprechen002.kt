/*
 * Shows one numbered HTML page from a password-protected zip asset in a WebView. onCreate inflates
 * the layout, starts the banner ad and configures the WebView. It then starts a coroutine on the
 * main thread that shows the loading views, extracts the archive into the cache directory on the
 * IO dispatcher and loads the page picked by an intent extra. The WebView's history is saved to
 * and restored from the instance-state bundle. onDestroy destroys the WebView and cancels the
 * coroutine scope.
 */
package com.taltato.quranonline_1.geschichten

import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taltato.quranonline_1.AdManager
import com.taltato.quranonline_1.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile

class Sprechen002 : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var unzipMessage: TextView
    /**
     * Bound to the main dispatcher, so the launched block can touch views directly; it is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Returns false if there is no active network or its capabilities cannot be read; otherwise it
     * reports whether that network declares internet capability, which does not prove the internet
     * can actually be reached.
     */
    private fun hasNetworkConnection(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns the cache/unzipped/sprechen_002 folder, or null on failure. The zip asset is copied
     * into the cache and then fully extracted into cache/unzipped, so the archive must hold a
     * top-level sprechen_002 folder for the result to be non-null.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(zipFileName: String, password: String, forceUpdate: Boolean = false): File? {
        return withContext(Dispatchers.IO) {
            val unzippedDir = File(cacheDir, "unzipped")
            val destinationDir = File(unzippedDir, "sprechen_002")

            // An existing folder is reused as is, without checking its contents, so later launches
            // skip the copy and extraction.
            if (destinationDir.exists() && destinationDir.isDirectory && !forceUpdate) {
                // Directory already exists and no forced update
                return@withContext destinationDir
            }

            // Each copy overwrites any zip file of the same name left in the cache.
            val zipFile = File(cacheDir, zipFileName)

            try {
                // Copy the zip file from assets to cache directory
                assets.open(zipFileName).use { inputStream ->
                    FileOutputStream(zipFile).use { outputStream ->
                        inputStream.copyTo(outputStream, bufferSize = DEFAULT_BUFFER_SIZE)
                    }
                }

                // Unzip the zip file
                if (!unzippedDir.exists()) {
                    unzippedDir.mkdirs()
                }
                // The password is used to decrypt encrypted entries; a wrong password fails inside
                // extractAll and ends in a catch branch.
                val zip = ZipFile(zipFile, password.toCharArray())
                zip.extractAll(unzippedDir.absolutePath)

                // Extraction can succeed without producing this folder, for example when the
                // archive uses a different top-level name; that case returns null.
                if (destinationDir.exists()) {
                    destinationDir
                } else {
                    null
                }
            } catch (e: IOException) {
                Log.e("Sprechen002", "IOException: ${e.message}")
                null
            } catch (e: Exception) {
                Log.e("Sprechen002", "Exception: ${e.message}")
                null
            }
        }
    }

    private fun setLoadingVisible(isVisible: Boolean) {
        progressBar.visibility = if (isVisible) View.VISIBLE else View.GONE
        unzipMessage.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun configureWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        // The value is a percentage, so 110 draws text 10% larger than the default.
        webSettings.textZoom = 110
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        // Cached resources are used even when expired, and the network is only used when nothing
        // is cached.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation. Offline this applies to every URL, including
            // local file pages; when online, super lets the WebView load the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!hasNetworkConnection()) {
                    // Block navigation while offline
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        webView.webChromeClient = WebChromeClient()

        // Enable WebView debugging in debuggable builds only
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.geschichten_webvie_no_ads)

        // Call AdManager to load the banner ad
        val adContainer = findViewById<FrameLayout>(R.id.adViewParent)
        AdManager.loadBannerAd(this, adContainer)
        // Initialize WebView, ProgressBar, and TextView
        webView = findViewById(R.id.webvie_no_ads)
        progressBar = findViewById(R.id.progressBar)
        unzipMessage = findViewById(R.id.unzipMessage)

        // Configure WebView settings
        configureWebView()

        // Load content in a coroutine
        scope.launch {
            setLoadingVisible(true)
            // Without the extra, position is 0 and the first page is shown.
            val position = intent.getIntExtra("sprechen_001", 0)
            val folder = loadHtmlFromCacheOrUnzip("sprechen_002_modified.zip", "ZIP_PASSWORD_PLACEHOLDER")

            if (folder != null) {
                // Pages are numbered from 1, so position 0 loads 1.html and position 4 loads 5.html.
                val urlToLoad = "file://${folder.absolutePath}/${position + 1}.html"
                // Skips loading when a restored history already put a page into the WebView.
                if (webView.url == null) webView.loadUrl(urlToLoad)
            } else {
                Log.e("Sprechen002", "Failed to unzip or load HTML file")
            }
            // The loading views are hidden after both success and failure.
            setLoadingVisible(false)
        }

        // Log cache directory path for debugging purposes
        Log.d("Sprechen002", "Cache directory path: ${cacheDir.path}")

        // The launched block loads the start page only into a WebView that has no page yet, so it
        // does not replace what is restored here.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy() // Properly destroy WebView to avoid memory leaks
        scope.cancel() // Cancel any ongoing coroutines
    }

    /**
     * Restores the same back/forward history that onSaveInstanceState wrote into the bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView's back/forward list into the bundle, which onCreate and
        // onRestoreInstanceState read back.
        webView.saveState(outState)
    }

    companion object
}
