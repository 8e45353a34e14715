/*
 * Hosts the site in a full-screen WebView and adds native behaviour around it: a timed splash, a
 * delayed top progress bar, fullscreen video, and handling for payment, store, dial and share
 * links. Navigation callbacks in the WebView client set the shared flags `pageIsLoading` and
 * `paymentInProgress`, and the loading-bar and back-button logic read them. Page scripts reach
 * `sharePage` through a JavaScript bridge that is injected after each page load. At startup,
 * background threads post a launch stat and check a version file; a newer version offers an APK
 * download, and a broadcast receiver opens the installer when that download completes.
 */
package ir.drarebex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/**
 * Single activity that owns every view, so all overlays are children of one `FrameLayout` and are
 * stacked by the order they are added and by `bringToFront`.
 */
class MainActivity : Activity() {

    private lateinit var rootLayout: FrameLayout
    private lateinit var webView: WebView
    /**
     * System-bar insets from the last inset pass, stored so that margins can be reapplied after
     * the fullscreen video is closed.
     */
    private var topInset = 0
    private var bottomInset = 0

    /**
     * Non-null only while the page shows fullscreen video; loading, back handling and WebView
     * repositioning all check it first.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds before the splash fades on its own; `onCreate` schedules it once.
     */
    private val splashDuration = 2500L
    private lateinit var splashOverlay: FrameLayout
    private var splashVisible = false
    private var splashHideRunnable: Runnable? = null

    private lateinit var loadingOverlay: FrameLayout
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingText: TextView
    private var loadingVisible = false
    private var pageIsLoading = false
    private val loadingHandler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds a page must still be loading before the bar appears, so fast loads never flash
     * it.
     */
    private val loadingShowDelay = 280L
    private var loadingShowRunnable: Runnable? = null
    private val homeUrl = "https://learnhub.example/"

    /**
     * Payment round-trip state. `paymentInProgress` is set on entering a gateway page,
     * `returnedFromPayment` is set on the first site page after it, and `onBackPressed` uses
     * `pageBeforePayment` once, guarded by `paymentBackHandled`.
     */
    private var returnedFromPayment = false
    private var pageBeforePayment: String? = null
    private var paymentInProgress = false
    private var paymentBackHandled = false

    /**
     * Compared with the first line of the version file; must keep the dotted numeric form that
     * `isNewerVersion` parses.
     */
    private val currentAppVersion = "1.0"
    private val versionUrl = "https://learnhub.example/app-version.txt"
    private val apkUrl = "https://learnhub.example/learnhub.apk"

    private val appStatsUrl = "https://learnhub.example/wp-json/a24-app/v1/track"
    private val appStatsPrefs = "a24_app_stats_prefs"
    private val appStatsDeviceIdKey = "device_id"

    /**
     * Id of the APK enqueued by `downloadApk`; -1 means nothing has been enqueued, so completion
     * broadcasts are ignored.
     */
    private var apkDownloadId: Long = -1L
    /**
     * Receives every download-complete broadcast and acts only on the one whose id matches the APK
     * download.
     */
    private val apkDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val downloadId = intent?.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID,
                -1L
            ) ?: -1L

            // The -1 check stops a broadcast with no id extra from matching before any download
            // exists, when both values are -1.
            if (downloadId == apkDownloadId && downloadId != -1L) {
                openDownloadedApk(downloadId)
            }
        }
    }

    /**
     * Builds the view stack in order: WebView, then loading bar, then splash on top. It then loads
     * or restores the page and starts the background update and stat calls.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inset values are still read through the listener below and turned into WebView margins.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        rootLayout = FrameLayout(this)
        setContentView(rootLayout)

        webView = WebView(this).apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        rootLayout.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // Both overlays are added after the WebView, so they draw above it. The splash comes last
        // so it covers everything.
        createLoadingOverlay()
        createSplashOverlay()

        // Each inset change stores the bar sizes and moves the WebView and the loading bar clear
        // of them. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            topInset = systemBars.top
            bottomInset = systemBars.bottom

            updateWebViewPosition()
            updateLoadingPosition()

            insets
        }

        setupWebView()

        // On recreation, for example after rotation, the saved back/forward history is restored
        // instead of reloading the home page.
        if (savedInstanceState == null) {
            webView.loadUrl(homeUrl)
        } else {
            webView.restoreState(savedInstanceState)
        }

        registerApkDownloadReceiver()
        checkForNewVersion()
        trackAppLaunch()

        // The runnable is kept in a field so that `hideSplash` and `onDestroy` can cancel it.
        splashHideRunnable = Runnable {
            hideSplash()
        }

        splashHandler.postDelayed(splashHideRunnable!!, splashDuration)
    }

    /**
     * Returns a random id that is generated once and then reused from private preferences. A blank
     * stored value counts as absent and is replaced.
     */
    private fun getAppStatsDeviceId(): String {
        val prefs = getSharedPreferences(appStatsPrefs, MODE_PRIVATE)

        val savedDeviceId = prefs.getString(appStatsDeviceIdKey, null)

        // Kotlin smart-casts `savedDeviceId` to non-null here because the blank check failed.
        if (!savedDeviceId.isNullOrBlank()) {
            return savedDeviceId
        }

        // A random UUID string, for example 36 characters with hyphens, written with `apply` so
        // the disk write happens asynchronously.
        val newDeviceId = UUID.randomUUID().toString()

        prefs.edit()
            .putString(appStatsDeviceIdKey, newDeviceId)
            .apply()

        return newDeviceId
    }

    /**
     * Sends one form-encoded POST per launch on a plain background thread. Any network or parse
     * failure is swallowed so the user is never affected.
     */
    private fun trackAppLaunch() {
        // Runs off the main thread because `HttpURLConnection` blocks, and Android forbids network
        // calls on the UI thread.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val deviceId = getAppStatsDeviceId()

                val url = URL(appStatsUrl)
                connection = url.openConnection() as HttpURLConnection

                // Five-second connect and read limits bound how long this thread can stay alive on
                // a dead network.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.useCaches = false

                connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8"
                )

                connection.setRequestProperty(
                    "Accept",
                    "application/json"
                )

                // Both values are URL-encoded. For example, version "1.0" yields the body
                // `device_id=<uuid>&app_version=1.0`.
                val postData =
                    "device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                            "&app_version=" + URLEncoder.encode(currentAppVersion, "UTF-8")

                val writer = OutputStreamWriter(
                    connection.outputStream,
                    Charsets.UTF_8
                )

                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading `responseCode` is what actually sends the request and waits for the
                // reply.
                val responseCode = connection.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(
                        InputStreamReader(
                            connection.inputStream,
                            Charsets.UTF_8
                        )
                    )

                    // On HTTP 200 the body is read and discarded so the exchange completes; its
                    // content is never used.
                    while (reader.readLine() != null) {
                        // فقط آمار ثبت شود.
                    }

                    reader.close()
                }

            } catch (_: Exception) {
                // خطای ارسال آمار نباید روی کار کاربر اثر بگذارد.
            } finally {
                // Runs on both success and failure, releasing the connection even when the write
                // or read throws.
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Builds a full-screen gradient cover with a 280dp-tall centred block. Inside it, the 190dp
     * logo sits at the top, the caption starts at 202dp and a 3dp accent line sits at 245dp, so
     * the three stack without overlapping.
     */
    private fun createSplashOverlay() {
        splashOverlay = FrameLayout(this).apply {
            visibility = View.VISIBLE
            alpha = 1f
            // The flag is set as soon as the overlay exists, which lets `hideSplash` run from the
            // timer.
            splashVisible = true

            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.WHITE,
                    Color.rgb(248, 250, 253)
                )
            )
        }

        val centerLayout = FrameLayout(this)

        val centerParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(280)
        ).apply {
            gravity = Gravity.CENTER
            leftMargin = dp(32)
            rightMargin = dp(32)
        }

        val logoImage = ImageView(this).apply {
            setImageResource(R.drawable.logo)

            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        val logoParams = FrameLayout.LayoutParams(
            dp(190),
            dp(190)
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = 0
        }

        centerLayout.addView(logoImage, logoParams)

        val titleText = TextView(this).apply {
            text = "یادگیری ۲۴ ساعته، همیشه و همه‌جا"
            setTextColor(Color.rgb(55, 71, 79))
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            letterSpacing = 0.01f
            includeFontPadding = true
        }

        val titleParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = dp(202)
        }

        centerLayout.addView(titleText, titleParams)

        val accentLine = View(this).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(2).toFloat()
                setColor(Color.rgb(21, 101, 192))
            }
        }

        val lineParams = FrameLayout.LayoutParams(
            dp(42),
            dp(3)
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = dp(245)
        }

        centerLayout.addView(accentLine, lineParams)

        splashOverlay.addView(centerLayout, centerParams)

        rootLayout.addView(
            splashOverlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // Keeps the splash above the loading bar, which was added earlier.
        splashOverlay.bringToFront()
    }

    /**
     * Fades the splash out once. The guard makes repeated calls no-ops, and the pending timer is
     * cancelled so it cannot fire again.
     */
    private fun hideSplash() {
        if (!splashVisible || !::splashOverlay.isInitialized) return

        splashVisible = false
        splashHideRunnable?.let { splashHandler.removeCallbacks(it) }
        splashHideRunnable = null

        // After the 220ms fade the view is set to GONE and alpha is restored to 1, so a later
        // reuse would start opaque.
        splashOverlay.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {
                splashOverlay.visibility = View.GONE
                splashOverlay.alpha = 1f
            }
            .start()
    }

    /**
     * Creates a 4dp strip holding an indeterminate horizontal bar. It starts GONE and is only
     * revealed by the delayed runnable in `showLoading`.
     */
    private fun createLoadingOverlay() {
        loadingOverlay = FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.GONE
            alpha = 1f
        }

        loadingProgress = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            isIndeterminate = true
            max = 100
        }

        loadingOverlay.addView(
            loadingProgress,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(4)
            ).apply {
                gravity = Gravity.TOP
            }
        )

        loadingText = TextView(this).apply {
            text = "در حال بارگذاری..."
            visibility = View.GONE
        }

        // The overlay's own height is 4dp, so it never blocks touches on the page below the strip.
        rootLayout.addView(
            loadingOverlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(4)
            )
        )

        // Places the bar below the status bar using whatever `topInset` holds now; the inset
        // listener calls this again later.
        updateLoadingPosition()
    }

    /**
     * Pins the 4dp bar to the top, offset by the current top inset. The early returns cover calls
     * that arrive before the overlay exists or before it has `FrameLayout` params.
     */
    private fun updateLoadingPosition() {
        if (!::loadingOverlay.isInitialized) return

        val params =
            loadingOverlay.layoutParams as? FrameLayout.LayoutParams ?: return

        params.apply {
            width = FrameLayout.LayoutParams.MATCH_PARENT
            height = dp(4)
            leftMargin = 0
            rightMargin = 0
            topMargin = topInset
            bottomMargin = 0
            gravity = Gravity.TOP
        }

        loadingOverlay.layoutParams = params
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(4) = 11.0 → 11 px, and
     * dp(190) = 522.5 → 522 px.
     */
    private fun dp(value: Int): Int {
        val density = resources.displayMetrics.density
        return (value * density).toInt()
    }

    /**
     * Schedules the bar to appear after `loadingShowDelay` instead of showing it at once. The
     * posted runnable rechecks `pageIsLoading`, so a page that finishes within 280ms never shows
     * the bar.
     */
    private fun showLoading(message: String = "در حال بارگذاری...") {
        runOnUiThread {
            // No bar is scheduled while fullscreen video covers the window.
            if (customView != null) {
                return@runOnUiThread
            }

            loadingText.text = message

            // Cancels any earlier pending reveal, so rapid navigations keep a single timer.
            loadingShowRunnable?.let {
                loadingHandler.removeCallbacks(it)
            }

            loadingShowRunnable = Runnable {
                if (pageIsLoading && customView == null) {
                    loadingOverlay.animate().cancel()
                    loadingOverlay.alpha = 1f
                    loadingOverlay.visibility = View.VISIBLE
                    loadingOverlay.bringToFront()

                    loadingVisible = true
                }
            }

            loadingHandler.postDelayed(
                loadingShowRunnable!!,
                loadingShowDelay
            )
        }
    }

    /**
     * Cancels a pending reveal first, which covers most fast loads, and fades the bar only if it
     * actually became visible.
     */
    private fun hideLoading() {
        runOnUiThread {
            loadingShowRunnable?.let {
                loadingHandler.removeCallbacks(it)
            }

            loadingShowRunnable = null

            if (!loadingVisible) {
                return@runOnUiThread
            }

            // `loadingVisible` is cleared only when the 100ms fade ends, so a second hide during
            // the fade returns early.
            loadingOverlay.animate()
                .alpha(0f)
                .setDuration(100)
                .withEndAction {
                    loadingOverlay.visibility = View.GONE
                    loadingOverlay.alpha = 1f
                    loadingVisible = false
                }
                .start()
        }
    }

    /**
     * Listens for the system download-complete broadcast. From Android 13 the call must state an
     * export flag, so the two branches differ only in that argument.
     */
    private fun registerApkDownloadReceiver() {
        val filter = IntentFilter(
            DownloadManager.ACTION_DOWNLOAD_COMPLETE
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                apkDownloadReceiver,
                filter,
                RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(
                apkDownloadReceiver,
                filter
            )
        }
    }

    /**
     * Queues the APK with the system download manager, storing its id for the receiver, and shows
     * a notification that stays until completion. A failure to enqueue only shows a toast.
     */
    private fun downloadApk() {
        try {
            val request = DownloadManager.Request(
                Uri.parse(apkUrl)
            )

            request.setTitle("اپلیکیشن آکادمی نمونه")
            request.setDescription("در حال دانلود نسخه جدید آکادمی نمونه...")
            request.setMimeType("application/vnd.android.package-archive")

            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )

            // A fixed name in the public downloads folder; the installer is later found through
            // the download id, not this path.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "learnhub.apk"
            )

            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            apkDownloadId = downloadManager.enqueue(request)

            Toast.makeText(
                this,
                "دانلود نسخه جدید آغاز شد",
                Toast.LENGTH_SHORT
            ).show()

        } catch (e: Exception) {
            Toast.makeText(
                this,
                "امکان دانلود نسخه جدید وجود ندارد",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Asks the download manager for the finished file's content URI and starts the package
     * installer on it. A null URI means the download did not succeed.
     */
    private fun openDownloadedApk(downloadId: Long) {
        try {
            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val apkUri: Uri? =
                downloadManager.getUriForDownloadedFile(downloadId)

            if (apkUri == null) {
                Toast.makeText(
                    this,
                    "دانلود APK کامل نشد",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // The read-URI grant lets the installer open a file that this app owns, and NEW_TASK
            // allows the start from the receiver callback.
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive"
                )

                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            startActivity(installIntent)

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "امکان باز کردن صفحه نصب وجود ندارد",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "خطا در باز کردن فایل نصب",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Fetches the version file on a background thread, compares its first line with
     * `currentAppVersion`, and switches to the UI thread only to show the dialog. A non-200
     * response, a blank body or any exception ends silently.
     */
    private fun checkForNewVersion() {
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL(versionUrl)
                connection = url.openConnection() as HttpURLConnection

                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "GET"
                connection.useCaches = false

                val responseCode = connection.responseCode

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return@Thread
                }

                val reader = BufferedReader(
                    InputStreamReader(connection.inputStream)
                )

                // Only the first line counts, trimmed, so a trailing newline or spaces do not
                // affect the comparison.
                val onlineVersion = reader.readLine()?.trim()

                reader.close()

                if (onlineVersion.isNullOrBlank()) {
                    return@Thread
                }

                if (isNewerVersion(
                        onlineVersion = onlineVersion,
                        installedVersion = currentAppVersion
                    )
                ) {
                    runOnUiThread {
                        showUpdateDialog(onlineVersion)
                    }
                }

            } catch (_: Exception) {
                // اگر دسترسی نباشد یا فایل در دسترس نباشد، اپ بدون هیچ خطایی ادامه می‌دهد.
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Compares dotted versions part by part as integers. Missing or non-numeric parts count as 0.
     * For example, "1.0.1" vs "1.0" becomes [1,0,1] vs [1,0,0], and index 2 gives 1 > 0 → true.
     * "1.0" vs "1" compares equal → false.
     */
    private fun isNewerVersion(
        onlineVersion: String,
        installedVersion: String
    ): Boolean {
        return try {
            val onlineParts = onlineVersion.split(".").map {
                it.toIntOrNull() ?: 0
            }

            val installedParts = installedVersion.split(".").map {
                it.toIntOrNull() ?: 0
            }

            val maxSize = maxOf(
                onlineParts.size,
                installedParts.size
            )

            // The first differing part decides the result, so "1.10" is newer than "1.9", because
            // 10 > 9 as integers.
            for (index in 0 until maxSize) {
                val onlineNumber = onlineParts.getOrElse(index) { 0 }
                val installedNumber = installedParts.getOrElse(index) { 0 }

                if (onlineNumber > installedNumber) {
                    return true
                }

                if (onlineNumber < installedNumber) {
                    return false
                }
            }

            // All parts equal means not newer, so an equal version never triggers the dialog.
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Does nothing if the activity is finishing, because showing a dialog on a closing window can
     * throw a bad-token error. The positive button starts `downloadApk`.
     */
    private fun showUpdateDialog(newVersion: String) {
        if (isFinishing) {
            return
        }

        AlertDialog.Builder(this)
            .setTitle("نسخه جدید آکادمی نمونه")
            .setMessage(
                "نسخه جدیدی از اپلیکیشن آکادمی نمونه منتشر شده است.\n\n" +
                        "نسخه فعلی: $currentAppVersion\n" +
                        "نسخه جدید: $newVersion"
            )
            .setPositiveButton("دانلود نسخه جدید") { _, _ ->
                downloadApk()
            }
            .setNegativeButton("بعداً", null)
            .setCancelable(true)
            .show()
    }

    /**
     * Keeps the WebView between the system bars by setting its top and bottom margins to the
     * stored insets. It is skipped during fullscreen video, when the bars are hidden.
     */
    private fun updateWebViewPosition() {
        if (!::webView.isInitialized) return
        if (customView != null) return

        val params = webView.layoutParams as FrameLayout.LayoutParams

        params.apply {
            topMargin = topInset
            bottomMargin = bottomInset
            leftMargin = 0
            rightMargin = 0
        }

        webView.layoutParams = params
    }

    /**
     * Configures cookies, settings, the share bridge and both clients. The clients hold most of
     * the navigation, payment and fullscreen logic.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Third-party cookies are enabled for this WebView, so embedded and redirect flows keep
        // their session.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT

            allowFileAccess = true
            allowContentAccess = true

            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            userAgentString = WebSettings.getDefaultUserAgent(this@MainActivity)
            mediaPlaybackRequiresUserGesture = false
        }

        // Exposes `WebViewShareBridge` to page scripts as `AndroidShare`; the script in
        // `injectNativeShare` calls it.
        webView.addJavascriptInterface(
            WebViewShareBridge(),
            "AndroidShare"
        )

        // Routes navigations: gateway pages are tracked for the payment return, other sites go to
        // `handleSpecialLink`, and main-frame site pages start the delayed loading bar.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load the URL itself; true means the app handled
                // it.
                val url = request?.url?.toString() ?: return false
                val lowerUrl = url.lowercase(Locale.ROOT)

                // Entering a gateway records the page shown at that moment, so back can return
                // there after payment. `paymentInProgress` keeps redirect chains between gateway
                // hosts from overwriting it.
                if (isPaymentUrl(lowerUrl) && !paymentInProgress) {
                    paymentInProgress = true
                    pageBeforePayment = webView.url
                    returnedFromPayment = false
                    paymentBackHandled = false

                    hideLoading()

                    // Gateway links are http(s), so `handleSpecialLink` returns false and the
                    // gateway loads inside the WebView.
                    return handleSpecialLink(url)
                }

                // Other hosts go through `handleSpecialLink`: special schemes and store links
                // leave the app, and plain web links still load in the WebView.
                if (!isAmoozesh24Url(lowerUrl)) {
                    return handleSpecialLink(url)
                }

                if (request.isForMainFrame) {
                    pageIsLoading = true
                    showLoading("در حال بارگذاری...")
                }

                return false
            }

            // Fires for navigations that `shouldOverrideUrlLoading` does not report, such as
            // server redirects. Payment entry and return are detected here as well.
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(
                    view,
                    url,
                    favicon
                )

                if (url.isNullOrBlank()) {
                    return
                }

                pageIsLoading = true

                val lowerUrl = url.lowercase(Locale.ROOT)

                if (isPaymentUrl(lowerUrl)) {
                    if (!paymentInProgress) {
                        paymentInProgress = true
                        // When the gateway was reached without the override hook, the entry just
                        // before the current one in the history is taken as the page to return to.
                        // It is null when there is no earlier entry.
                        pageBeforePayment = webView.copyBackForwardList().let {
                            it.getItemAtIndex(it.currentIndex - 1)?.url
                        }
                        returnedFromPayment = false
                        paymentBackHandled = false
                    }

                    hideLoading()
                    return
                }

                // The first site page after a gateway marks the return. `onBackPressed` then
                // reloads `pageBeforePayment` instead of stepping back into gateway pages.
                if (paymentInProgress && isAmoozesh24Url(lowerUrl)) {
                    paymentInProgress = false
                    returnedFromPayment = true
                    paymentBackHandled = false
                }

                // Only site pages start the bar; external pages that load in the WebView do not.
                if (isAmoozesh24Url(lowerUrl)) {
                    showLoading("در حال بارگذاری...")
                }
            }

            // Clears `pageIsLoading` before hiding, so a reveal still pending cannot show the bar.
            // It also reinstalls the share override on the newly loaded document.
            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                super.onPageFinished(
                    view,
                    url
                )

                pageIsLoading = false

                injectNativeShare()
                hideLoading()
            }

            // Only main-frame failures reset loading and show the connection toast; failed images
            // or scripts inside a page are ignored.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(
                    view,
                    request,
                    error
                )

                if (request?.isForMainFrame == true) {
                    pageIsLoading = false

                    hideLoading()

                    Toast.makeText(
                        view?.context,
                        "خطا در اتصال به اینترنت",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Handles fullscreen video by swapping the WebView for the page-supplied view, forcing
        // landscape and hiding the system bars until `onHideCustomView`.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(
                view: View?,
                callback: CustomViewCallback?
            ) {
                if (view == null || callback == null) {
                    return
                }

                // If a fullscreen view is already shown, the new one is dismissed at once through
                // its callback, so only one is ever attached.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }

                hideLoading()

                customView = view
                customViewCallback = callback

                webView.visibility = View.GONE
                loadingOverlay.visibility = View.GONE

                rootLayout.addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )

                // Forcing landscape can recreate the activity unless the manifest handles
                // orientation changes; `onSaveInstanceState` covers the WebView history in that
                // case.
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                val insetsController =
                    WindowCompat.getInsetsController(
                        window,
                        window.decorView
                    )

                // With transient-by-swipe behaviour, a swipe shows the bars briefly over the video
                // without ending fullscreen.
                insetsController.hide(WindowInsetsCompat.Type.systemBars())

                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }

            override fun onHideCustomView() {
                hideCustomView()
            }
        }

        webView.visibility = View.VISIBLE
    }

    /**
     * Callers pass the URL lowercased. This is a plain substring test, so a listed fragment
     * anywhere in the string, path or query included, marks the URL as a payment page.
     */
    private fun isPaymentUrl(url: String): Boolean {
        return url.contains("zarinpal.com") ||
                url.contains("shaparak.ir") ||
                url.contains("sadad.shaparak.ir") ||
                url.contains("pec.shaparak.ir") ||
                url.contains("sep.shaparak.ir") ||
                url.contains("bpm.shaparak.ir") ||
                url.contains("pep.shaparak.ir") ||
                url.contains("ikc.shaparak.ir") ||
                url.contains("mellatbank.ir") ||
                url.contains("bmi.ir") ||
                url.contains("samanbank.ir") ||
                url.contains("pasargad.ir") ||
                url.contains("tejaratbank.ir") ||
                url.contains("parsian-bank.ir")
    }

    /**
     * Prefix test on a lowercased URL, covering both schemes with and without `www`.
     */
    private fun isAmoozesh24Url(url: String): Boolean {
        return url.startsWith("https://learnhub.example") ||
                url.startsWith("http://learnhub.example") ||
                url.startsWith("https://www.learnhub.example") ||
                url.startsWith("http://www.learnhub.example")
    }

    /**
     * Decides what leaves the WebView. Dial links open the dialer, store hosts or schemes open the
     * matching store app, share markers open the share sheet, and any other non-http(s) scheme
     * goes to an external ACTION_VIEW. It returns true when the app handled the URL and false for
     * ordinary web links.
     */
    private fun handleSpecialLink(url: String): Boolean {
        val lowerUrl = url.lowercase(Locale.ROOT)

        if (lowerUrl.startsWith("tel:")) {
            hideLoading()

            try {
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse(url)
                )
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "امکان باز کردن شماره‌گیر وجود ندارد",
                    Toast.LENGTH_SHORT
                ).show()
            }

            return true
        }

        // The store check runs before the http(s) check, so a web link to the store's site also
        // opens the store app.
        if (
            lowerUrl.startsWith("bazaar://") ||
            lowerUrl.contains("cafebazaar.ir")
        ) {
            hideLoading()

            openStoreLink(
                url = url,
                scheme = "bazaar://"
            )

            return true
        }

        if (
            lowerUrl.startsWith("myket://") ||
            lowerUrl.contains("myket.ir")
        ) {
            hideLoading()

            openStoreLink(
                url = url,
                scheme = "myket://"
            )

            return true
        }

        // Any URL whose text contains the share marker is taken as a share request. It shares the
        // current page, not the clicked URL.
        if (
            lowerUrl.startsWith("share://") ||
            lowerUrl.contains("share=true") ||
            lowerUrl.contains("share=1")
        ) {
            hideLoading()

            val currentUrl = webView.url ?: homeUrl

            sharePage(
                title = "آکادمی نمونه",
                text = "آکادمی نمونه",
                url = currentUrl
            )

            return true
        }

        // Ordinary web links reach this point and are left to the WebView; schemes not matched
        // above fall through to the external intent.
        if (
            lowerUrl.startsWith("http://") ||
            lowerUrl.startsWith("https://")
        ) {
            return false
        }

        hideLoading()

        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "امکان باز کردن لینک وجود ندارد",
                Toast.LENGTH_SHORT
            ).show()
        }

        return true
    }

    /**
     * Replaces `navigator.share` in the loaded page with a function that fills in a missing title,
     * text or URL and forwards the call to the native bridge.
     */
    private fun injectNativeShare() {
        // The window flag keeps a repeated injection into the same document from installing twice.
        // A new document has a fresh window, so each page load installs it again. The fallback URL
        // drops the fragment, and the function resolves immediately, before the user picks a
        // target.
        val javascript = """
            (function() {
                try {

                    if (
                        window.__a24NativeShareInstalled
                    ) {
                        return;
                    }

                    window.__a24NativeShareInstalled = true;

                    navigator.share = function(data) {

                        data = data || {};

                        var title =
                            data.title ||
                            document.title ||
                            "آکادمی نمونه";

                        var text =
                            data.text ||
                            title;

                        var url =
                            data.url ||
                            window.location.href.split('#')[0];

                        AndroidShare.share(
                            String(title),
                            String(text),
                            String(url)
                        );

                        return Promise.resolve();
                    };

                } catch (e) {

                    console.log(
                        "A24 native share error:",
                        e
                    );
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(
            javascript,
            null
        )
    }

    /**
     * Builds the text for a plain-text share. The URL is appended after a blank line unless the
     * text is blank or already contains it. For example, text "Hi" with URL u gives "Hi\n\nu", and
     * text "see u" gives just u.
     */
    private fun sharePage(
        title: String,
        text: String,
        url: String
    ) {
        val shareText = if (
            text.isBlank() ||
            text.contains(url)
        ) {
            url
        } else {
            "$text\n\n$url"
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, shareText)
        }

        try {
            startActivity(
                Intent.createChooser(
                    intent,
                    "اشتراک‌گذاری با دوستان"
                )
            )
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "امکان اشتراک‌گذاری وجود ندارد",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Opens a store page in the matching store app, or falls back to the original URL in any
     * handler that can view it. If no package id can be parsed, the same fallback is forced by
     * throwing.
     */
    private fun openStoreLink(
        url: String,
        scheme: String
    ) {
        try {
            val packageId = when (scheme) {

                "bazaar://" -> extractPackageId(
                    url = url,
                    domain = "cafebazaar.ir"
                )

                "myket://" -> extractPackageId(
                    url = url,
                    domain = "myket.ir"
                )

                else -> null
            }

            if (packageId.isNullOrBlank()) {
                throw ActivityNotFoundException()
            }

            val storeUri = when (scheme) {

                "bazaar://" -> Uri.parse(
                    "bazaar://details?id=$packageId"
                )

                "myket://" -> Uri.parse(
                    "myket://details?id=$packageId"
                )

                else -> Uri.parse(url)
            }

            // Pinning the intent to the store's package makes a missing app raise
            // ActivityNotFoundException, which leads to the fallback.
            val nativeIntent = Intent(
                Intent.ACTION_VIEW,
                storeUri
            ).apply {
                when (scheme) {

                    "bazaar://" -> {
                        setPackage("com.farsitel.bazaar")
                    }

                    "myket://" -> {
                        setPackage("ir.mservices.market")
                    }
                }
            }

            startActivity(nativeIntent)

        } catch (e: ActivityNotFoundException) {

            // Both catch blocks run the same fallback: open the raw URL, and if nothing can open
            // it, show a toast.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            } catch (e2: Exception) {
                Toast.makeText(
                    this,
                    "امکان باز کردن فروشگاه وجود ندارد",
                    Toast.LENGTH_SHORT
                ).show()
            }

        } catch (e: Exception) {

            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            } catch (e2: Exception) {
                Toast.makeText(
                    this,
                    "امکان باز کردن فروشگاه وجود ندارد",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Takes the package id from a path of the form /app/<id>[/...]. For example,
     * "/app/org.sample.app/" → "org.sample.app". Any other path, or an empty id, gives null.
     */
    private fun extractPackageId(
        url: String,
        domain: String
    ): String? {
        return try {
            val uri = Uri.parse(url)
            val path = uri.path ?: return null

            if (!path.startsWith("/app/")) {
                return null
            }

            // Trimming slashes before cutting at the next one means "/app//x/y" → "x".
            val packageId = path
                .removePrefix("/app/")
                .trim('/')
                .substringBefore('/')

            packageId.ifBlank {
                null
            }

        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reverses `onShowCustomView`: it detaches the video view, tells the page fullscreen has
     * ended, restores the WebView, portrait mode and the system bars, and then reapplies margins.
     */
    private fun hideCustomView() {
        val view = customView ?: return

        rootLayout.removeView(view)

        customView = null

        // The callback is cleared after notifying, so the page is told only once even if it also
        // calls `onHideCustomView`.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null

        webView.visibility = View.VISIBLE

        requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val insetsController =
            WindowCompat.getInsetsController(
                window,
                window.decorView
            )

        insetsController.show(WindowInsetsCompat.Type.systemBars())

        // Posted so the margins are applied after the bars reappear and the layout settles, using
        // the latest inset values.
        webView.post {
            updateWebViewPosition()
            updateLoadingPosition()
        }
    }

    /**
     * Saves the WebView history into the bundle that `onCreate` passes to `restoreState`.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Flushes cookies to storage so the login session survives if the process is killed while
     * paused.
     */
    override fun onPause() {
        CookieManager.getInstance().flush()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * Back order: first close fullscreen video, then make a one-time return to the page before
     * payment, then go back in WebView history, then fall back to the default back behaviour.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (customView != null) {
            hideCustomView()
            return
        }

        // Handled only once per payment return. After that, back behaves normally even though the
        // gateway pages remain in history.
        if (
            returnedFromPayment &&
            !paymentBackHandled &&
            !pageBeforePayment.isNullOrBlank()
        ) {
            paymentBackHandled = true
            returnedFromPayment = false

            val previousUrl = pageBeforePayment

            pageBeforePayment = null
            pageIsLoading = true

            showLoading("در حال بازگشت...")

            webView.loadUrl(previousUrl!!)
            return
        }

        // `pageIsLoading` is set before `showLoading`, so the delayed reveal sees it as true if
        // the back navigation is still loading.
        if (webView.canGoBack()) {
            pageIsLoading = true
            showLoading("در حال بازگشت...")

            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Cancels the pending splash and loading timers so they cannot touch views after destruction,
     * then flushes cookies, unregisters the receiver and destroys the WebView.
     */
    override fun onDestroy() {
        splashHideRunnable?.let { splashHandler.removeCallbacks(it) }
        splashHideRunnable = null

        loadingShowRunnable?.let { loadingHandler.removeCallbacks(it) }
        loadingShowRunnable = null

        CookieManager.getInstance().flush()

        // Unregistering a receiver that is not registered throws, so the failure is caught and
        // ignored.
        try {
            unregisterReceiver(apkDownloadReceiver)
        } catch (e: Exception) {
            // Receiver قبلاً از سیستم حذف شده یا ثبت نشده است.
        }

        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.removeAllViews()
            webView.destroy()
        }

        super.onDestroy()
    }

    /**
     * Target of `AndroidShare.share` from page scripts. Blank arguments fall back to the app
     * title, the current page URL or the home URL, and text falls back to the title.
     */
    private inner class WebViewShareBridge {

        @JavascriptInterface
        fun share(
            title: String?,
            text: String?,
            url: String?
        ) {
            // Bridge methods run on a WebView background thread, so the work is moved to the UI
            // thread, where `webView.url` can be read and activities started.
            runOnUiThread {
                val finalTitle = if (
                    title.isNullOrBlank()
                ) {
                    "آکادمی نمونه"
                } else {
                    title
                }

                val finalUrl = if (
                    url.isNullOrBlank()
                ) {
                    webView.url ?: homeUrl
                } else {
                    url
                }

                val finalText = if (
                    text.isNullOrBlank()
                ) {
                    finalTitle
                } else {
                    text
                }

                sharePage(
                    title = finalTitle,
                    text = finalText,
                    url = finalUrl
                )
            }
        }
    }
}
