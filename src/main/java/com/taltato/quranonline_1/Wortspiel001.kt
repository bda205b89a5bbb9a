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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import kotlin.io.copyTo
import kotlin.io.use

class Wortspiel001: AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var refreshButton: Button

    private val scope = CoroutineScope(Dispatchers.Main)
    // One unzip at a time, so a refresh waits for an unzip that is still running.
    private val unzipDispatcher = Dispatchers.IO.limitedParallelism(1)

    // دالة تحميل ملف HTML من الذاكرة المؤقتة أو فك ضغطه إذا لزم الأمر
    private suspend fun loadHtmlFromCacheOrUnzip(
        zipFileName: String,
        password: String,
        forceUpdate: Boolean = false
    ): File? = withContext(unzipDispatcher) {
        // دليل فك الضغط الرئيسي في الذاكرة المؤقتة
        val unzipDir = File(cacheDir, "unzipped")
        // تحديد المسار الكامل لملف HTML داخل مجلد "wortspiel"
        val htmlFile = File(unzipDir, "wortspiel/001.html")

        // إذا كان ملف HTML موجودًا بالفعل ولا نطلب تحديثًا قسريًا، قم بإرجاعه مباشرة
        if (htmlFile.exists() && !forceUpdate) {
            return@withContext htmlFile
        }

        // تحديد ملف ZIP المؤقت داخل الذاكرة المؤقتة
        val zipFile = File(cacheDir, zipFileName)

        try {
            // نسخ ملف ZIP من مجلد assets إلى الذاكرة المؤقتة
            if (!zipFile.exists() || forceUpdate) {
                assets.open(zipFileName).use { input ->
                    FileOutputStream(zipFile).use { output ->
                        input.copyTo(output, bufferSize = DEFAULT_BUFFER_SIZE)
                    }
                }
            }

            // إنشاء دليل فك الضغط إذا لم يكن موجودًا
            if (!unzipDir.exists()) {
                unzipDir.mkdirs()
            }

            // فك ضغط ملف ZIP إلى الدليل
            val zipFileTool = ZipFile(zipFile, password.toCharArray())
            zipFileTool.extractAll(unzipDir.absolutePath)

            // التحقق مرة أخرى مما إذا كان ملف HTML موجودًا بعد فك الضغط
            if (htmlFile.exists()) {
                return@withContext htmlFile
            } else {
                return@withContext null // ملف HTML لم يتم العثور عليه
            }

        } catch (e: IOException) {
            // معالجة أخطاء الإدخال/الإخراج المحتملة أثناء نسخ الملفات أو فك الضغط
            Log.e("wortspiel001", "خطأ IO أثناء فك الضغط: ${e.message}", e)
            showToast("خطأ IO: ${e.message}")
            return@withContext null
        } catch (e: Exception) {
            // معالجة أي أخطاء غير متوقعة أخرى
            Log.e("wortspiel001", "خطأ غير متوقع أثناء فك الضغط: ${e.message}", e)
            showToast("خطأ: ${e.message}")
            return@withContext null
        }
    }

    // دالة مساعدة لإظهار رسائل Toast، والتأكد من التشغيل على الخيط الرئيسي
    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    // دالة إيقاف التلاوة (إذا كانت responsiveVoice مشغلة كـ JavaScript في WebView)
    private fun stopSpeech() {
        if (::webView.isInitialized) {
            webView.evaluateJavascript("if (typeof responsiveVoice !== 'undefined') { responsiveVoice.cancel(); }") { result ->
                if (result == "null") {
                    Log.d("Wortspiel001", "تم إيقاف الصوت بنجاح.")
                } else {
                    Log.e("Wortspiel001", "خطأ في إيقاف الصوت: $result")
                }
            }
        } else {
            Log.w("Wortspiel001", "لم يتم تهيئة WebView، لا يمكن إيقاف الصوت.")
        }
    }

    // دالة onCreate تُستدعى عند إنشاء Activity
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // تعيين اتجاه الشاشة إلى عمودي
        setContentView(R.layout.activity_maina) // تحميل تخطيط XML

        // إعدادات النافذة (منع لقطات الشاشة)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // ربط عناصر الواجهة
        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        refreshButton = findViewById(R.id.refreshButton)
        webView = findViewById(R.id.webView2)

        // تحميل الإعلان البنري
        val adViewParent = findViewById<FrameLayout>(R.id.adViewParent)
        AdManager.loadBannerAd(this, adViewParent)


        // إعدادات WebView
        webView.settings.setJavaScriptEnabled(true) // تمكين جافا سكريبت
        webView.settings.allowFileAccess = true // السماح بالوصول للملفات
        webView.settings.allowContentAccess = true // السماح بالوصول لمحتوى المحتوى
        webView.settings.domStorageEnabled = true // تمكين DOM storage
        webView.settings.loadsImagesAutomatically = true // تحميل الصور تلقائياً (لملفات HTML/CSS المحلية)
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK // إعدادات التخزين المؤقت
        webView.settings.mediaPlaybackRequiresUserGesture = false // لعدم الحاجة لنقر المستخدم لتشغيل الوسائط

        // إعداد WebViewClient لمعالجة الأحداث
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                loadingScreen.visibility = View.GONE // إخفاء شاشة التحميل عند اكتمال تحميل الصفحة
            }
            @SuppressLint("NewApi")
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // السماح فقط بتحميل الملفات المحلية (file://)
                return if (!url.contains("file://")) {
                    showToast("يتطلب اتصال بالإنترنت لتحميل الروابط الخارجية.")
                    true // منع التحميل
                } else {
                    false // السماح بالتحميل
                }
            }
        }
        // إعداد WebChromeClient
        webView.webChromeClient = WebChromeClient()

        // تحميل الملف عند بدء التطبيق
        scope.launch {
            loadingScreen.visibility = View.VISIBLE // عرض شاشة التحميل
            val htmlFile = loadHtmlFromCacheOrUnzip(
                "wortspiel.zip",
                "ZIP_PASSWORD_PLACEHOLDER"
            )
            if (htmlFile != null) {
                webView.loadUrl("file:///${htmlFile.absolutePath}") // تحميل ملف HTML المفكوك ضغطه
            } else {
                showToast("فشل في فك الضغط أو تحميل ملف HTML.")
                loadingScreen.visibility = View.GONE // إخفاء شاشة التحميل في حالة الفشل
            }
        }

        // تعيين معالج النقر للزر: إعادة فك الضغط وعرض الملف
        refreshButton.setOnClickListener {
            scope.launch {
                loadingScreen.visibility = View.VISIBLE // عرض شاشة التحميل
                // تحميل ملف HTML مع فرض التحديث
                val htmlFile = loadHtmlFromCacheOrUnzip(
                    "wortspiel.zip",
                    "ZIP_PASSWORD_PLACEHOLDER",
                    forceUpdate = true // فرض تحديث الملف
                )
                if (htmlFile != null) {
                    // تحميل الملف في WebView
                    webView.loadUrl("file:///${htmlFile.absolutePath}")
                } else {
                    // عرض رسالة خطأ إذا فشل التحميل
                    showToast("فشل في فك الضغط أو تحميل ملف HTML.")
                    loadingScreen.visibility = View.GONE // إخفاء شاشة التحميل
                }
            }
        }

        // هذا الجزء سيقوم بمعالجة حدث الضغط على زر الرجوع
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::webView.isInitialized && webView.canGoBack()) { // التحقق مما إذا كانت WebView يمكنها الرجوع إلى الصفحة السابقة
                    webView.goBack() // الرجوع إلى الصفحة السابقة داخل WebView
                } else {
                    // إذا لم يكن هناك صفحات سابقة في WebView، إغلاق الـ Activity
                    finish()
                }
            }
        })
    }

    // دالة onDestroy تُستدعى عند تدمير Activity
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel() // إلغاء أي كوروتينات تعمل في هذا النطاق
        stopSpeech() // إيقاف التلاوة عند تدمير الـ Activity
    }
}
