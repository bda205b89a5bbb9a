/*
 * Shows an HTML game, shipped in the app's assets as a password-protected zip, inside a WebView.
 * On start the zip is copied to the cache directory and extracted with zip4j, unless the extracted
 * spele/Gamexo.html is already there; the refresh button always repeats the copy and extraction.
 * Both paths run as coroutines on a main-thread scope and move the file work to an IO dispatcher
 * limited to one task at a time. They show the loading screen, then load the resulting file URL,
 * or hide the screen again if no file came back.
 */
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

class Gamexo : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var refreshButton: Button
    /**
     * Main-dispatcher scope, so launched blocks can set view visibility and call loadUrl directly;
     * it is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Needed because the catch blocks run on the IO dispatcher, where a Toast cannot be shown;
     * when already on the UI thread runOnUiThread runs the block at once.
     */
    private fun postToast(message: String) {
        runOnUiThread {
            showToast(message)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns the extracted HTML file or null, and never throws for ordinary failures: an
     * exception is logged and toasted and gives null, and so does an archive that lacks
     * spele/Gamexo.html. With forceUpdate false and the file present, e.g. on a second launch, it
     * returns immediately without opening the asset.
     */
    private suspend fun loadHtmlFromCacheOrUnzip(zipFileName: String, password: String, forceUpdate: Boolean = false): File? {
        return withContext(unzipDispatcher) {
            try {
                val unzippedDir = File(cacheDir, "unzipped")
                val htmlFile = File(unzippedDir, "spele/Gamexo.html")

                if (htmlFile.exists() && !forceUpdate) {
                    return@withContext htmlFile
                }

                // Copy zip file to cache directory
                val zipFile = File(cacheDir, zipFileName)
                // zip4j's ZipFile works on a File, so the asset stream is first written to a real
                // file in the cache, replacing any earlier copy.
                assets.open(zipFileName).use { inputStream ->
                    FileOutputStream(zipFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                // Unzip the file using zip4j
                if (!unzippedDir.exists()) {
                    unzippedDir.mkdirs()
                }
                val zip = ZipFile(zipFile, password.toCharArray())
                // The archive's internal paths decide where the HTML lands, so htmlFile is only
                // found if the zip holds it under spele/.
                zip.extractAll(unzippedDir.absolutePath)

                // Checked after extraction so an archive without the expected entry is reported to
                // callers as a failure rather than a bad URL.
                if (htmlFile.exists()) {
                    htmlFile
                } else {
                    null
                }
            } catch (e: IOException) {
                Log.e("Gamexo", "IOException during unzipping: ${e.message}", e)
                postToast("IOException: ${e.message}")
                null
            } catch (e: Exception) {
                Log.e("Gamexo", "Exception during unzipping: ${e.message}", e)
                postToast("Exception: ${e.message}")
                null
            }
        }
    }

    /**
     * forceUpdate re-extracts even when a cached copy exists; on success the loading screen stays
     * visible until onPageFinished hides it.
     */
    private fun onRefreshClick(webView: WebView, view: View) {
        scope.launch {
            loadingScreen.visibility = View.VISIBLE
            val file = loadHtmlFromCacheOrUnzip("spele.zip", "ZIP_PASSWORD_PLACEHOLDER", forceUpdate = true)
            if (file != null) {
                webView.loadUrl("file:///${file.absolutePath}")
            } else {
                postToast("Failed to unzip or load HTML file")
                loadingScreen.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_maina)

        // Initialize UI components
        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)

        // Load banner ad
        AdManager.loadBannerAd(this, findViewById<FrameLayout>(R.id.adViewParent))

        val webView: WebView = findViewById(R.id.webView2)
        val webSettings = webView.settings

        // Enable JavaScript and other settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSettings.mediaPlaybackRequiresUserGesture = false

        // WebViewClient to hide the loading screen and handle URL loading
        webView.webViewClient = object : WebViewClient() {
            // The only place the loading screen is hidden after a successful load, for both the
            // first load and a refresh.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loadingScreen.visibility = View.GONE
            }

            // Returning true after loading the URL itself keeps every non-file navigation in this
            // WebView instead of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // Local files load normally; other URLs are reloaded in this WebView
                return if (url.startsWith("file://")) {
                    false // Load the file within the WebView
                } else {
                    view?.loadUrl(url)
                    true
                }
            }
        }

        webView.webChromeClient = WebChromeClient()

        // Load initial HTML file after unzipping
        scope.launch {
            loadingScreen.visibility = View.VISIBLE
            // No forceUpdate here, so an extraction left in the cache by an earlier launch is
            // reused.
            val file = loadHtmlFromCacheOrUnzip("spele.zip", "ZIP_PASSWORD_PLACEHOLDER")
            if (file != null) {
                webView.loadUrl("file:///${file.absolutePath}")
            } else {
                postToast("Failed to unzip or load HTML file")
                loadingScreen.visibility = View.GONE
            }
        }

        // Set refresh button click listener
        refreshButton.setOnClickListener { view -> onRefreshClick(webView, view) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending load from resuming afterwards and touching this activity's
        // views.
        scope.cancel()
    }
}
