/*
 * Shows a numbered page from a password-protected ZIP asset in a WebView, opening the page picked
 * by an intent extra. onCreate sets up the layout, the banner ad and the WebView, then starts a
 * main-thread coroutine. The coroutine calls loadHtmlFromCacheOrUnzip on the IO dispatcher and
 * loads the HTML file from the folder it returns. The WebView's page and history are saved and
 * restored through the instance-state callbacks, and onDestroy tears down both the WebView and the
 * coroutine scope.
 */
package com.taltato.quranonline_1.geschichten

import android.content.Context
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.IOException

class Sprechen001 : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var unzipMessage: TextView
    /**
     * Runs on the main thread so its blocks can touch views directly; onDestroy cancels it, which
     * stops a pending load coroutine.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Returns the extracted sprechen_001 folder, or null if extraction did not produce it or any
     * exception was thrown. An existing folder is reused unless forceUpdate is true. Otherwise the
     * asset is copied into cacheDir and zip4j extracts it into cacheDir/unzipped.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(
        zipFileName: String,
        password: String,
        forceUpdate: Boolean = false
    ): File? {
        return withContext(Dispatchers.IO) {
            val extractDir = File(cacheDir, "unzipped")

            val sprechenFolder = File(extractDir, "sprechen_001")

            // Check if the folder already exists and we don't need to force an update
            if (sprechenFolder.exists() && sprechenFolder.isDirectory && !forceUpdate) {
                return@withContext sprechenFolder
            } else {
                // If not, unzip the file
                val zipFile = File(cacheDir, zipFileName)

                try {
                    // zip4j reads a File rather than an asset stream, so the asset is copied out
                    // first.
                    assets.open(zipFileName).use { inputStream ->
                        zipFile.outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream, DEFAULT_BUFFER_SIZE)
                        }
                    }

                    if (!extractDir.exists()) {
                        extractDir.mkdirs()
                    }

                    val zipFileObj = ZipFile(zipFile, password.toCharArray())
                    zipFileObj.extractAll(extractDir.absolutePath)

                    // The archive must contain a top-level sprechen_001 folder; extraction that
                    // succeeds without it still yields null.
                    if (sprechenFolder.exists()) {
                        return@withContext sprechenFolder
                    } else {
                        return@withContext null
                    }
                } catch (e: IOException) {
                    Log.e("Sprechen001", "IOException: ${e.message}")
                } catch (e: Exception) {
                    Log.e("Sprechen001", "Exception: ${e.message}")
                }
                // Reached only after a caught exception, because every path through the try block
                // returns earlier.
                null
            }
        }
    }

    /**
     * Returns false when there is no active network or it has no capabilities.
     */
    private fun hasInternet(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun setLoadingVisibility(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        unzipMessage.visibility = if (visible) View.VISIBLE else View.GONE
    }
    private fun configureWebView() {
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        // Text is shown at 110 percent of normal size.
        webSettings.textZoom = 110
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning true stops the WebView from following the link, so taps on links do
                // nothing while there is no connectivity; otherwise the default handling decides.
                if (!hasInternet()) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webView.webChromeClient = WebChromeClient()
        // Remote debugging of the page is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.geschichten_webvie_no_ads)
        AdManager.loadBannerAd(this, findViewById<FrameLayout>(R.id.adViewParent))

        webView = findViewById(R.id.webvie_no_ads)
        progressBar = findViewById(R.id.progressBar)
        unzipMessage = findViewById(R.id.unzipMessage)


        configureWebView()

        // Dispatchers.Main posts this block instead of running it at once, so it starts after
        // onCreate returns, which is after restoreState below.
        coroutineScope.launch {
            setLoadingVisibility(true) // Show loading progress bar and message

            // The extra is zero-based and defaults to 0. Position 0 opens 1.html, and position 4
            // opens 5.html.
            val position = intent.getIntExtra("sprechen_001", 0)
            val extractDir = loadHtmlFromCacheOrUnzip("sprechen_001_modified.zip", "ZIP_PASSWORD_PLACEHOLDER")

            if (extractDir != null) {
                val url = "file://${extractDir.absolutePath}/${position + 1}.html"
                if (webView.url == null) webView.loadUrl(url)
            } else {
                Log.e("Sprechen001", "Failed to unzip or load HTML file")
            }

            // Runs on both the success and the failure path, so the loading views are always
            // hidden once the coroutine finishes.
            setLoadingVisibility(false) // Hide loading when finished
        }
        Log.d("Sprechen001", "Cache directory path: ${cacheDir.path}")
        // A restored WebView keeps its page and history; the coroutine above loads the start page
        // only into a WebView that has no page yet.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed before the scope is cancelled.
        webView.destroy()
        coroutineScope.cancel()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list in the bundle that onCreate and
        // onRestoreInstanceState read back.
        webView.saveState(outState)
    }

    companion object
}
