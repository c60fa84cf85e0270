/*
 * Drives MainActivity under Robolectric and plays the web page by calling directly into the
 * WebViewClient, WebChromeClient and "RWApp" bridge that the activity installs on its WebView. It
 * then checks the views, window flags, toasts, started intents and the WebView shadow's records.
 * Each test starts from launch(), or from start() when it must later pause, stop or destroy
 * through the controller. Several tests change global Robolectric state before launching, so the
 * activity reads the altered environment in onCreate: build tags and fingerprint, the
 * application's debuggable flag, credential service availability, and checkActivities. Inside a
 * test, call order matters because the helpers read whatever the shadow recorded last.
 */
package pk.brilavo.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import app.webview.BrowserChromeClient
import app.webview.BrowserWebViewClient
import app.webview.NativeBridge
import java.time.Duration
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

/** Plays the page's side through what MainActivity sets on its WebView: the clients and the bridge. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Collects, in order, every reply the activity gives to a file chooser callback, as a list of
     * URIs or null. An extra or missing entry shows that the page was answered twice or not at
     * all. JUnit creates a fresh test instance per test, so this list starts empty in each one.
     */
    private val answers = mutableListOf<List<Uri>?>()

    /**
     * setup() runs create, start and resume and makes the activity visible. start() keeps the
     * controller for lifecycle steps and recreation, while launch() only needs the activity.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun launch(): MainActivity = start().get()
    /**
     * Runs the tasks posted to the main looper. It is needed after bridge calls and crash handling
     * that post their work instead of finishing inline.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Makes Robolectric throw ActivityNotFoundException when no activity resolves an intent, which
     * simulates a device with no app for a link or a picker.
     */
    private fun checkActivities() = shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    /**
     * The shadow records loaded URLs, evaluated JavaScript with its callback, reload and goBack
     * counts, and lifecycle calls. client and bridge read back what the activity registered.
     * bridge throws if no interface is registered, so tests expecting none query
     * getJavascriptInterface directly.
     */
    private val MainActivity.web get() = shadowOf(binding.web)
    private val MainActivity.client get() = web.webViewClient
    private val MainActivity.bridge get() = web.getJavascriptInterface("RWApp") as NativeBridge
    /**
     * Simulates navigation by calling onPageStarted without any real load, so only the activity's
     * own bookkeeping (progress, onInternalPage) reacts.
     */
    private fun MainActivity.open(url: String) = client.onPageStarted(binding.web, url, null)
    private fun MainActivity.visible(view: View) = view.visibility == View.VISIBLE
    private fun MainActivity.shows(title: String, text: String) {
        assertEquals(title, binding.messageTitle.text.toString())
        assertEquals(text, binding.messageText.text.toString())
    }
    /**
     * Presses back, then feeds the page's reply to the JavaScript that the press made the activity
     * evaluate; "true" means the page handled back itself.
     */
    private fun MainActivity.back(pageAnswer: String) {
        onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }
    /**
     * Reports a DNS lookup failure for the start URL; mainFrame decides whether the activity
     * treats it as a failed page or as a failed sub-resource.
     */
    private fun MainActivity.fail(mainFrame: Boolean) =
        client.onReceivedError(binding.web, request(startUrl, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
    /**
     * Returns the Boolean that onShowFileChooser gives. The callback it passes records each reply
     * in answers, and the params ask for one image through ACTION_GET_CONTENT.
     */
    private fun MainActivity.choose() = web.webChromeClient.onShowFileChooser(binding.web, { answers.add(it?.toList()) },
        object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
    /**
     * A minimal GET request carrying a user gesture; mainFrame defaults to true, matching a
     * top-level navigation.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startShowsSplashAndLoadsStartPageWithBridgeAndClients() {
        val a = launch()
        assertEquals("https://books.example/read", a.web.lastLoadedUrl)
        assertTrue(a.client is BrowserWebViewClient)
        assertTrue(a.web.webChromeClient is BrowserChromeClient)
        assertTrue(a.web.getJavascriptInterface("RWApp") is NativeBridge)
        assertTrue(a.visible(a.binding.splash))
        assertFalse(a.visible(a.binding.message))
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    // ── Environment check ──

    @Test
    fun environmentCheckRefusesTestKeysEmulatorsAndDebuggableBuilds() {
        // Each case adds to the one before; the check looks for a debuggable build first, then an emulator.
        ShadowBuild.setTags("release-keys,test-keys")
        assertRefused("The app cannot run on a rooted or test-signed device.")
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AP3A/1:user/release-keys")
        assertRefused("The app cannot run on an emulator.")
        // Sets the debuggable bit on the shared application info that the next start() reads.
        // Because the earlier test-keys and emulator settings stay in place, this third case
        // proves the debuggable check wins over both.
        RuntimeEnvironment.getApplication().applicationInfo.flags += ApplicationInfo.FLAG_DEBUGGABLE
        assertRefused("The app cannot run in a debuggable build or with a debugger attached.")
    }

    /**
     * A refused device shows the message without a retry button, never loads a page or exposes the
     * bridge, and leaves on the first back press. The final assertion shows the activity does not
     * forward pause, resume or destroy to a WebView it never set up.
     */
    private fun assertRefused(message: String) {
        val controller = start()
        val a = controller.get()
        a.shows("This device is not supported", message)
        assertFalse(a.visible(a.binding.retry))
        assertNull(a.web.lastLoadedUrl)
        assertNull(a.web.getJavascriptInterface("RWApp"))
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        controller.pause().stop().destroy()
        assertFalse(a.web.wasOnPauseCalled() || a.web.wasOnResumeCalled() || a.web.wasDestroyCalled())
    }

    // ── Page loading, errors and retry ──

    @Test
    fun pageLoadShowsProgressFadesTheSplashAndTracksInternalPages() {
        val a = launch()
        // Hides the bar first, so the next assertion proves that onPageStarted itself shows it
        // again.
        a.binding.progress.visibility = View.GONE
        a.open("https://books.example/read")
        assertTrue(a.visible(a.binding.progress))
        assertTrue(a.onInternalPage)
        a.web.webChromeClient.onProgressChanged(a.binding.web, 40)
        assertEquals(40, a.binding.progress.progress)
        // Finishing hides the progress bar and shows the WebView, but the splash stays visible
        // until a 300 ms fade ends, which idleFor then runs.
        a.client.onPageFinished(a.binding.web, a.startUrl)
        assertFalse(a.visible(a.binding.progress))
        assertTrue(a.visible(a.binding.web))
        assertTrue(a.visible(a.binding.splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(a.visible(a.binding.splash))

        // Visited-history updates also change onInternalPage. The host match ignores case
        // ("BOOKS.example" counts), while the scheme must match: http on the same host is not
        // internal.
        a.client.doUpdateVisitedHistory(a.binding.web, "https://other.example/read", false)
        assertFalse(a.onInternalPage)
        a.client.doUpdateVisitedHistory(a.binding.web, "https://BOOKS.example/book/7", false)
        assertTrue(a.onInternalPage)
        a.open("http://books.example/read")
        assertFalse(a.onInternalPage)
    }

    @Test
    fun mainFrameErrorShowsOnlineOrOfflineTextsAndSubResourceErrorsAreIgnored() {
        val a = launch()
        // Gives the active network the INTERNET capability, so the first failures are reported
        // with the online texts.
        val manager = a.getSystemService(ConnectivityManager::class.java)!!
        val network = shadowOf(manager)
        network.setNetworkCapabilities(manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // A sub-frame error changes nothing on screen.
        a.fail(mainFrame = false)
        assertFalse(a.visible(a.binding.message))
        a.fail(mainFrame = true)
        a.shows("Something went wrong", "The page could not be loaded. Please try again.")
        assertTrue(a.visible(a.binding.retry))
        // A failed load still reaches onPageFinished, which must not clear the error screen.
        a.client.onPageFinished(a.binding.web, a.startUrl)
        assertTrue(a.visible(a.binding.message))

        // With the default network inactive, the same failure gets the offline texts.
        network.setDefaultNetworkActive(false)
        a.fail(mainFrame = true)
        a.shows("You are offline", "Check your internet connection and try again.")
        // Back on the message screen leaves without asking the page.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun retryReloadsAnInternalPageOrLoadsTheStartPage() {
        val a = launch()
        // The page is still the internal start URL, so retry hides the message, brings back the
        // splash, clears hasError and reloads in place.
        a.fail(mainFrame = true)
        a.binding.retry.performClick()
        assertFalse(a.visible(a.binding.message))
        assertTrue(a.visible(a.binding.splash))
        assertFalse(a.hasError)
        assertEquals(1, a.web.reloadInvocations)
        // Once the WebView sits on an external URL, retry loads startUrl instead; the reload count
        // stays at 1.
        a.binding.web.loadUrl("https://other.example/")
        a.binding.retry.performClick()
        assertEquals(1, a.web.reloadInvocations)
        assertEquals(a.startUrl, a.web.lastLoadedUrl)
    }

    // ── Links and requests ──

    @Test
    fun linksStayInternalOpenAnotherAppOrAreCancelled() {
        val a = launch()
        val web = a.binding.web
        // false lets the WebView load same-host links itself.
        assertFalse(a.client.shouldOverrideUrlLoading(web, request("https://books.example/book/7")))
        // Other hosts and non-web schemes are handed to another app as ACTION_VIEW with the URL
        // unchanged. Each nextStartedActivity call takes one intent from the queue, so the loop
        // empties it.
        for (url in listOf("https://other.example/x", "mailto:help@books.example", "tel:+923001234567", "whatsapp://send?text=hi")) {
            assertTrue(a.client.shouldOverrideUrlLoading(web, request(url)))
            val sent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(url, sent.dataString)
        }
        // ftp links and sub-frame navigations are cancelled without starting anything; the null
        // proves no further intent was queued.
        assertTrue(a.client.shouldOverrideUrlLoading(web, request("ftp://other.example/f")))
        assertTrue(a.client.shouldOverrideUrlLoading(web, request("https://other.example/frame", mainFrame = false)))
        assertNull(shadowOf(a).nextStartedActivity)

        // With no app able to open the link, it is still cancelled and a toast explains why.
        checkActivities()
        assertTrue(a.client.shouldOverrideUrlLoading(web, request("https://other.example/x")))
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun externalSubRequestsGetAnEmptyResponse() {
        val a = launch()
        // An external sub-resource gets a non-null response with zero bytes, so nothing is
        // fetched. The same-host request returns null and the WebView loads it normally.
        val response = a.client.shouldInterceptRequest(a.binding.web, request("https://ads.example/a.js", false))
        assertEquals(0, response!!.data.readBytes().size)
        assertNull(a.client.shouldInterceptRequest(a.binding.web, request("https://books.example/a.js", false)))
    }

    // ── Back ──

    @Test
    fun backAsksThePageThenGoesBackInHistoryThenNeedsASecondPressOnRead() {
        val a = launch()
        // On an internal page with history, a page reply of "true" consumes back, and "false"
        // falls through to goBack.
        a.binding.web.loadUrl("https://books.example/book/7")
        a.web.setCanGoBack(true)
        a.back("true")
        assertEquals(0, a.web.goBackInvocations)
        a.back("false")
        assertEquals(1, a.web.goBackInvocations)

        // On the start page, back never goes back in history even though canGoBack is still true;
        // the first press only shows the exit toast.
        a.binding.web.loadUrl(a.startUrl)
        a.back("false")
        assertEquals(1, a.web.goBackInvocations)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // Moves the first press far enough into the past that the next press counts as a first
        // press again. It shows a second toast instead of finishing.
        a.lastBackPressTime -= 2001
        a.back("false")
        assertFalse(a.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        // A press shortly after the previous one finishes the activity.
        a.back("false")
        assertTrue(a.isFinishing)
    }

    // ── File upload ──

    @Test
    fun fileChooserAnswersThePageOnceWithThePickOrNull() {
        val a = launch()
        // true tells the WebView a picker was started; its type comes from the accept types.
        assertTrue(a.choose())
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        val uri = Uri.parse("content://media/external/images/1")
        // A successful pick reaches the page as a one-element list.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(listOf(uri)), answers)

        // Opening a second chooser answers the pending one with null, and the cancel answers the
        // second with null. The later OK result finds nothing pending and is dropped, so it adds
        // no entry.
        a.choose()
        a.choose()
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(listOf(uri), null, null), answers)

        // With no picker app, onShowFileChooser returns false and no callback is kept.
        checkActivities()
        assertFalse(a.choose())
        assertNull(a.fileChooserCallback)
    }

    // ── Bridge ──

    @Test
    fun setBarColorColoursBothBarsAndIgnoresAnUnparsableColour() {
        val a = launch()
        // The first round sets both bars. The second passes an unparsable colour, which must
        // neither throw nor change them.
        repeat(2) {
            a.bridge.setBarColor(if (it == 0) "#336699" else "bluish")
            assertEquals(Color.parseColor("#336699"), a.window.statusBarColor)
            assertEquals(Color.parseColor("#336699"), a.window.navigationBarColor)
        }
    }

    @Test
    fun tokenIsSignedWithTheSecretOnlyOnInternalPages() {
        val a = launch()
        // Off internal pages the bridge hands out an empty token.
        a.open("https://other.example/read")
        assertEquals("", a.bridge.token())
        a.open("https://books.example/read")
        // The expected format is "v1.<ms>.<signature>": ms must lie within the last minute, and
        // the signature is the lowercase hex HMAC-SHA256 of "v1.<ms>".
        val (version, ms, signature) = a.bridge.token().split(".")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("TOKEN_SECRET_PLACEHOLDER".toByteArray(), "HmacSHA256")) }
        assertEquals("v1", version)
        assertTrue(System.currentTimeMillis() - ms.toLong() in 0..60_000)
        assertEquals(mac.doFinal("v1.$ms".toByteArray()).joinToString("") { "%02x".format(it) }, signature)
    }

    @Test
    fun versionIsEight() {
        assertEquals(8, launch().bridge.version())
    }

    @Test
    fun attestReportsPlayIntegrityFailureCodeOnlyOnInternalPages() {
        val a = launch()
        // A 24-byte nonce in URL-safe Base64, shaped like one the page would pass.
        val nonce = Base64.getUrlEncoder().encodeToString(ByteArray(24) { it.toByte() })
        a.bridge.attest(nonce)
        idle()
        // Off internal pages attest never calls back into the page, not even with a failure.
        assertNull(a.web.lastEvaluatedJavascript)
        a.open("https://books.example/read")
        a.bridge.attest(nonce)
        idle()
        // No Play Store here: the real library fails with PLAY_STORE_NOT_FOUND (-2).
        assertEquals("window.RWAppAttestFailed && window.RWAppAttestFailed(\"-2\")", a.web.lastEvaluatedJavascript)
    }

    @Test
    fun signInStartsOnlyOnInternalPagesAndOneAtATime() {
        val a = launch()
        // Counts the running child jobs of lifecycleScope as sign-ins in progress.
        val signIns = { a.lifecycleScope.coroutineContext[Job]!!.children.count() }
        a.bridge.signIn()
        assertEquals(0, signIns())
        a.open("https://books.example/read")
        // The system credential service here never answers, so the first sign-in stays pending.
        a.bridge.signIn()
        // A call while one is pending starts nothing new, and signInStarted stays set.
        a.bridge.signIn()
        assertEquals(1, signIns())
        assertTrue(a.signInStarted)
    }

    @Test
    fun signInDeliversTheProvidersTokenAndAllowsAnother() {
        // A device without the system credential service, so Credential Manager uses the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val a = launch()
        a.open("https://books.example/read")
        // Two rounds prove that a finished sign-in clears signInStarted and lets another start.
        repeat(2) {
            // Resets the recorded JavaScript, so the regex below can only match this round's
            // delivery.
            a.binding.web.evaluateJavascript("", null)
            a.bridge.signIn()
            idle()
            // Takes the token from the page callback and decodes its middle (payload) part to
            // check the audience claim.
            val token = Regex("RWAppSignInToken\\(\"(.+)\"\\)").find(a.web.lastEvaluatedJavascript)!!.groupValues[1]
            val claims = String(Base64.getUrlDecoder().decode(token.split(".")[1]))
            assertTrue(claims, claims.contains("\"aud\":\"SERVER_CLIENT_ID_PLACEHOLDER\""))
            assertFalse(a.signInStarted)
        }
    }

    // ── Renderer crash and lifecycle ──

    @Test
    fun rendererCrashRecreatesTheActivity() {
        val controller = start()
        val a = controller.get()
        // true tells the WebView the crash was handled, so the app process is not killed.
        assertTrue(a.client.onRenderProcessGone(a.binding.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        idle()
        // After idling, the controller holds a new activity instance and the old WebView has been
        // destroyed.
        assertNotSame(a, controller.get())
        assertTrue(a.web.wasDestroyCalled())
    }

    @Test
    fun lifecycleReachesTheWebViewAndDestroyAnswersThePendingChooser() {
        val controller = start()
        val a = controller.get()
        assertTrue(a.web.wasOnResumeCalled())
        controller.pause()
        assertTrue(a.web.wasOnPauseCalled())
        // A chooser opened while paused is still pending at destroy, which answers it with null
        // and removes the bridge before destroying the WebView.
        a.choose()
        controller.stop().destroy()
        assertEquals(listOf(null), answers)
        assertNull(a.web.getJavascriptInterface("RWApp"))
        assertTrue(a.web.wasDestroyCalled())
    }
}
