/*
 * Robolectric tests that drive MainActivity through its WebView clients, its lifecycle controller
 * and a paused main-looper clock. The helpers find views by walking the children of the root
 * FrameLayout: the single WebView, the loading bar (the FrameLayout whose only child is a
 * ProgressBar) and, in the first test, the splash as the last child. Every test calls launch()
 * first, since controller and all the view getters depend on it. Delays are checked by advancing
 * the looper with idle(ms). Outgoing intents are popped one at a time from the shadow activity's
 * queue of started activities.
 */
package ir.drarebex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.view.InsetsController
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val home = "https://learnhub.example/"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    /**
     * All view lookups start here, at the first child of the content view, so any change to the
     * shape of the layout breaks every getter through a failed cast or a failed single() match.
     */
    private val root: FrameLayout get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    private val webView: WebView get() = views().filterIsInstance<WebView>().single()
    private val bar: View get() = views().single { it is FrameLayout && it.childCount == 1 && it.getChildAt(0) is ProgressBar }
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    private fun views() = (0 until root.childCount).map { root.getChildAt(it) }
    /**
     * setup() drives the activity through create, start, resume and visible. Storing the
     * controller lets the getters re-resolve views after recreate() or a later launch.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }
    /**
     * idleFor moves the looper clock forward and runs only the delayed posts that fall due within
     * that window, which is how the timing thresholds below are bracketed.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each call consumes one queued intent and yields null when none is left, so a null result
     * proves that no activity was started.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * A fake request; passing mainFrame = false models a subresource load rather than a page
     * navigation.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    /**
     * Cast to the platform InsetsController to read requestedVisibleTypes. The result masked to
     * both bars is 0 when both are requested hidden and equals bars when both are requested shown.
     */
    private fun barsRequested() =
        (activity.window.insetsController as InsetsController).requestedVisibleTypes and bars

    /**
     * Returns true when the activity handles the URL itself and false when it leaves the load to
     * the WebView.
     */
    private fun open(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    @Test
    fun startShowsTheSplashOverTheHomePageThenRestoresStateOnRecreation() {
        launch()
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        val splash = views().last() as ViewGroup
        val logo = (splash.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        assertEquals(R.drawable.logo, shadowOf(logo.drawable).createdFromResId)
        assertEquals(View.VISIBLE, splash.visibility)
        // The splash is still up at 2400 ms and gone by 2800 ms, so its hide must fall inside that
        // window.
        idle(2400)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(400)
        assertEquals(View.GONE, splash.visibility)

        val lesson = "https://learnhub.example/lesson/3"
        // Pushing the entry makes lesson the current URL, so a matching url after recreate() shows
        // the history was saved and restored into the new WebView.
        shadowOf(webView).pushEntryToHistory(lesson)
        controller.recreate()
        assertEquals(lesson, webView.url)
    }

    @Test
    fun loadingBarShowsAfterItsDelayAndHidesOnFinishOrError() {
        launch()
        val page = "https://learnhub.example/courses"
        // A page that finishes within 200 ms never shows the bar, even after another 500 ms, so
        // the bar's show is delayed and cancelled by the finish.
        client.onPageStarted(webView, page, null)
        idle(200)
        client.onPageFinished(webView, page)
        idle(500)
        assertEquals(View.GONE, bar.visibility)

        // The bar is visible 280 ms after a navigation and is 4 dp tall: at density 2.75 the
        // height is (11.0).toInt() = 11 px.
        assertFalse(open(page))
        idle(280)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals((4 * activity.resources.displayMetrics.density).toInt(), bar.layoutParams.height)
        client.onPageFinished(webView, page)
        idle(200)
        assertEquals(View.GONE, bar.visibility)

        // An error on a non-main-frame request produces no toast.
        client.onReceivedError(webView, request("https://cdn.example/app.js", false), offline)
        assertNull(ShadowToast.getTextOfLatestToast())
        client.onPageStarted(webView, page, null)
        idle(300)
        // A main-frame error hides the bar and shows the connection toast.
        client.onReceivedError(webView, request(page), offline)
        idle(200)
        assertEquals(View.GONE, bar.visibility)
        assertEquals("خطا در اتصال به اینترنت", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksThatLeaveTheSiteOpenTheirApps() {
        launch()
        assertTrue(open("tel:+982100000"))
        started()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+982100000", it.dataString) }
        assertTrue(open("mailto:info@learnhub.example"))
        started()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("mailto:info@learnhub.example", it.dataString) }

        // Each entry maps a link to its expected intent data and target package. Store app-page
        // links are rewritten to the store's scheme and pinned to its package, while other paths
        // and links already in that scheme pass through with no package.
        val stores = listOf(
            "https://cafebazaar.ir/app/com.example.quiz" to ("bazaar://details?id=com.example.quiz" to "com.farsitel.bazaar"),
            "https://myket.ir/app/com.example.quiz/" to ("myket://details?id=com.example.quiz" to "ir.mservices.market"),
            "https://cafebazaar.ir/developer/example" to ("https://cafebazaar.ir/developer/example" to null),
            "myket://details?id=com.example.quiz" to ("myket://details?id=com.example.quiz" to null)
        )
        for ((link, expected) in stores) {
            assertTrue(link, open(link))
            val intent = started()!!
            assertEquals(link, Intent.ACTION_VIEW, intent.action)
            assertEquals(link, expected.first, intent.dataString)
            assertEquals(link, expected.second, intent.`package`)
        }
        // With activity checking on, starting an intent that nothing resolves fails, which
        // exercises the store-failure toast. It is switched off again so that later checks still
        // see started intents.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(open("https://cafebazaar.ir/app/com.example.quiz"))
        assertEquals("امکان باز کردن فروشگاه وجود ندارد", ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)

        // A share scheme, share=true and share=1 all open a chooser whose wrapped send text ends,
        // on its last line, with the current home URL.
        for (link in listOf("share://page", "https://t.example/?share=true", "https://t.example/?share=1")) {
            assertTrue(link, open(link))
            val shared = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(link, home, shared.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfterLast("\n"))
        }
        // Another host, a www subdomain and plain http all stay in the WebView, so interception
        // matches only the exact site host over https.
        for (link in listOf("https://example.org/", "https://www.learnhub.example/?share=1", "http://learnhub.example/x")) {
            assertFalse(link, open(link))
            assertNull(link, started())
        }
    }

    @Test
    fun webShareReplacesNavigatorShareAndBuildsTheChooser() {
        launch()
        // Finishing a page injects script that routes navigator.share into the AndroidShare
        // bridge.
        client.onPageFinished(webView, home)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AndroidShare.share("))
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidShare")
        // Reflection is used to reach the bridge's share(title, text, url) method on its runtime
        // class.
        val share = bridge.javaClass.getMethod("share", String::class.java, String::class.java, String::class.java)
        val url = "https://learnhub.example/course/7"
        // Text and URL are joined with a blank line. When the text already contains the URL, the
        // URL alone is sent. A blank title and an empty text and URL fall back to the fixed app
        // title and home.
        val cases = listOf(
            arrayOf("Course", "Learn Kotlin", url) to arrayOf("Course", "Learn Kotlin\n\n$url"),
            arrayOf("Course", "See $url now", url) to arrayOf("Course", url),
            arrayOf(" ", "", "") to arrayOf("آکادمی نمونه", "آکادمی نمونه\n\n$home")
        )
        for ((args, expected) in cases) {
            share.invoke(bridge, *args)
            val chooser = started()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("اشتراک‌گذاری با دوستان", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(expected[0], send.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals(expected[1], send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    private val cart = "https://learnhub.example/cart"

    /**
     * Builds a history of cart then the gateway, starts the gateway, then returns to home. Back
     * should reload cart only if the gateway host is recognised as a payment host. Each call
     * launches a fresh activity and reassigns controller.
     */
    private fun returnsToCartAfter(gateway: String): Boolean {
        launch()
        listOf(cart, gateway).forEach { shadowOf(webView).pushEntryToHistory(it) }
        client.onPageStarted(webView, gateway, null)
        webView.loadUrl(home)
        client.onPageStarted(webView, home, null)
        activity.onBackPressed()
        return shadowOf(webView).lastLoadedUrl == cart
    }

    @Test
    fun paymentReturnReloadsThePageBeforePaymentOnce() {
        launch()
        webView.loadUrl(cart)
        val gateway = "https://www.zarinpal.com/pg/StartPay/42"
        // Gateway URLs load in the WebView, and starting one does not show the bar even after 500
        // ms.
        assertFalse(open(gateway))
        client.onPageStarted(webView, gateway, null)
        idle(500)
        assertEquals(View.GONE, bar.visibility)

        val done = "https://learnhub.example/checkout/done"
        listOf(cart, gateway, done).forEach { shadowOf(webView).pushEntryToHistory(it) }
        webView.loadUrl(done)
        client.onPageStarted(webView, done, null)
        client.onPageFinished(webView, done)
        // The first back after returning from payment loads cart directly without goBack. The
        // second back is an ordinary goBack, so the jump happens only once.
        activity.onBackPressed()
        assertEquals(cart, shadowOf(webView).lastLoadedUrl)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun paymentHostsAreRecognised() {
        // Subdomains and bare domains both count as payment hosts; an unrelated host does not.
        val hosts = listOf("zarinpal.com", "sep.shaparak.ir", "ikc.shaparak.ir", "shaparak.ir", "mellatbank.ir",
            "bmi.ir", "samanbank.ir", "pasargad.ir", "tejaratbank.ir", "parsian-bank.ir")
        for (host in hosts) assertTrue(host, returnsToCartAfter("https://$host/pay"))
        assertFalse(returnsToCartAfter("https://shop.example/pay"))
        // This reads the WebView of the last launch, the non-payment case, whose back fell through
        // to exactly one goBack.
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun backClosesVideoThenGoesBackInHistoryElseFinishes() {
        launch()
        val video = View(activity)
        chrome.onShowCustomView(video, object : WebChromeClient.CustomViewCallback { override fun onCustomViewHidden() {} })
        // Back while a video is shown removes the video view and does not finish the activity.
        activity.onBackPressed()
        assertNull(video.parent)
        assertFalse(activity.isFinishing)

        listOf(home, "https://learnhub.example/lessons").forEach { shadowOf(webView).pushEntryToHistory(it) }
        // With two history entries, back calls goBack, and the bar appears after the usual delay
        // as for any navigation.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        idle(280)
        assertEquals(View.VISIBLE, bar.visibility)

        // After going back there is no earlier entry, so back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullScreenVideoCoversTheScreenAndSurvivesTheTurn() {
        launch()
        var hidden = 0
        val callback = object : WebChromeClient.CustomViewCallback { override fun onCustomViewHidden() { hidden++ } }
        val video = View(activity)
        // Showing a custom view adds it to root, hides the WebView and the bar, forces landscape
        // and requests both system bars hidden, revealed transiently by a swipe.
        chrome.onShowCustomView(video, callback)
        assertSame(root, video.parent)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(0, barsRequested())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)

        var refused = 0
        // A second custom view offered while one is shown is refused by invoking its callback at
        // once.
        chrome.onShowCustomView(View(activity), object : WebChromeClient.CustomViewCallback { override fun onCustomViewHidden() { refused++ } })
        assertEquals(1, refused)

        val first: Activity = activity
        // A switch to landscape must keep the same activity instance and leave the video attached.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertSame(first, activity)
        assertSame(root, video.parent)

        // Hiding the view detaches the video, calls the original callback exactly once, and
        // restores the WebView, portrait orientation and both system bars.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(bars, barsRequested())
    }

    @Test
    fun systemBarInsetsBecomeMarginsAndTheLifecycleReachesTheWebView() {
        launch()
        // Dispatches system-bar insets of 48 px at the top and 96 px at the bottom, which must
        // become WebView margins, with the bar offset below the top inset.
        root.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 96)).build()
        )
        val page = webView.layoutParams as FrameLayout.LayoutParams
        assertEquals(48, page.topMargin)
        assertEquals(96, page.bottomMargin)
        assertEquals(48, (bar.layoutParams as FrameLayout.LayoutParams).topMargin)

        val shadow = shadowOf(webView)
        controller.pause()
        assertTrue(shadow.wasOnPauseCalled())
        controller.resume()
        assertTrue(shadow.wasOnResumeCalled())

        // The download receiver is recognised by its class being nested in MainActivity.
        val downloadReceiverRegistered = {
            shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
                .any { it.broadcastReceiver.javaClass.enclosingClass == MainActivity::class.java }
        }
        assertTrue(downloadReceiverRegistered())
        // Destroying the activity reaches the WebView and unregisters the receiver.
        controller.pause().stop().destroy()
        assertTrue(shadow.wasDestroyCalled())
        assertFalse(downloadReceiverRegistered())
    }
}
