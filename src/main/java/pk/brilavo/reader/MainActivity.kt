/*
 * Hosts the app's web reader in one WebView, and shows an error screen instead when the build is
 * debuggable, a debugger is attached, or the device looks like an emulator or is rooted or
 * test-signed. onCreate builds the view binding and runs detectEnvironment. Only when that returns
 * null does it configure the WebView, its clients, the RWApp bridge, the back handler and the
 * retry button, then load startUrl. webConfigured is set at the end of that path, and the
 * lifecycle handlers check it before touching the WebView. startSignIn returns its result to the
 * page through invokeWebFunction.
 */
package pk.brilavo.reader

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.viewbinding.ViewBindings
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import databinding.ActivityMainBinding
import org.json.JSONObject
import app.webview.AttestCallback
import app.webview.BackHandler
import app.webview.BrowserChromeClient
import app.webview.BrowserWebViewClient
import app.webview.ClickHandler
import webview.LongClickBlocker
import app.webview.NativeBridge

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    val appUri: Uri = Uri.parse("https://books.example")
    val startUrl = "https://books.example".trimEnd('/') + "/read"
    /**
     * Stays false when onCreate returns early on a detected environment, so onPause, onResume and
     * onDestroy leave the unconfigured WebView alone.
     */
    var webConfigured = false
    var hasError = false
    @JvmField var isResumed = false
    var lastBackPressTime = 0L
    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    @Volatile var onInternalPage = false
    var signInStarted = false
    @JvmField @Volatile var isDestroyed = false

    // File upload callback
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered in the property initializer, which runs before the activity is started, as
     * registerForActivityResult requires. GetContent takes a MIME type string as its launch input.
     */
    val launcher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent(), AttestCallback(this))


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Block screenshots and screen recording before any content is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false)
        }

        // The view is inflated with no parent. The cast below assumes the layout's root is a
        // FrameLayout; any other root throws ClassCastException.
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        // Look up a required child view, failing the way generated view bindings do.
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val message = requireChild<LinearLayout>(R.id.message)
        val messageText = requireChild<TextView>(R.id.message_text)
        val messageTitle = requireChild<TextView>(R.id.message_title)
        val progress = requireChild<LinearProgressIndicator>(R.id.progress)
        val retry = requireChild<MaterialButton>(R.id.retry)
        val splash = requireChild<LinearLayout>(R.id.splash)
        val web = requireChild<WebView>(R.id.web)
        val rootLayout = view as FrameLayout
        binding = ActivityMainBinding(rootLayout, message, messageText, messageTitle, progress, retry, splash, web)
        setContentView(rootLayout)

        // ── Emulator / debugger detector ────────────────────────────────────
        val detectedError = detectEnvironment()
        // The error screen is shown without a retry button, and onCreate stops before any WebView
        // setup or page load.
        if (detectedError != null) {
            showErrorScreen(R.string.error_title, detectedError, false)
            return
        }

        WebView.setWebContentsDebuggingEnabled(false)

        // Every setting, the bridge and both clients are applied before loadUrl at the end of
        // onCreate, so the first navigation already goes through them.
        with(binding.web) {
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_DEFAULT
                // Replaces the default user agent string entirely rather than appending to it.
                userAgentString = "PageViewer (Android; ${Build.MODEL})"
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = true
                }
            }
            isLongClickable = false
            isHapticFeedbackEnabled = false
            setOnLongClickListener(LongClickBlocker())
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(binding.web, false)
            }
            // The name "RWApp" must match the one removed in onDestroy.
            addJavascriptInterface(NativeBridge(this@MainActivity), "RWApp")

            webViewClient = BrowserWebViewClient(this@MainActivity)
            webChromeClient = BrowserChromeClient(this@MainActivity)
        }
        webConfigured = true

        onBackPressedDispatcher.addCallback(this, BackHandler(this))

        binding.retry.setOnClickListener(ClickHandler(0, this))

        binding.web.loadUrl(startUrl)
    }

    // ── Emulator / debugger detector ────────────────────────────────────────

    private fun detectEnvironment(): Int? {
        // ★ Debug check ★
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
            Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        ) {
            // Checks run in order and the first hit wins. A debuggable build returns this even on
            // a real, unrooted device.
            return R.string.error_debug
        }
        // ★ Common emulator identifiers ★
        val fp = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        // && binds tighter than ||, so "test-keys" in the fingerprint counts only together with
        // "sdk". A fingerprint with "test-keys" but no "sdk" passes here and is caught by the TAGS
        // check below as root instead.
        if (fp.startsWith("generic") || fp.startsWith("unknown") ||
            fp.contains("vbox") || fp.contains("test-keys") && fp.contains("sdk") ||
            model.contains("emulator") || model.contains("android sdk built for") ||
            model.contains("sdk_gphone") ||
            product.contains("sdk") || product.contains("emulator") ||
            product.contains("simulator") || product.contains("vbox") ||
            hardware.contains("goldfish") || hardware.contains("ranchu") ||
            hardware.contains("vbox") || manufacturer.contains("genymotion") ||
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
        ) {
            return R.string.error_emulator
        }
        // ★ Test-signed build ★
        if (Build.TAGS?.contains("test-keys") == true) {
            return R.string.error_root
        }
        // ★ Root file check ★
        val rootFiles = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/su", "/system/bin/.ext/su", "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/adb/magisk", "/sbin/.magisk",
            "/cache/magisk.log",
        )
        rootFiles.any {
            // An exists() call that throws, for example on a denied path, counts as absent instead
            // of crashing onCreate.
            runCatching() {
                java.io.File(it).exists()
            }.getOrDefault(false)
        }.let {
            if (it) {
                return R.string.error_root
            }
        }
        return null
    }

    fun invokeWebFunction(name: String, payload: String) {
        // quote turns the payload into a JavaScript string literal with escapes. For example, a"b
        // becomes "a\"b", giving window.F && window.F("a\"b").
        val quoted = JSONObject.quote(payload)
        val script = "window.${name} && window.${name}(${quoted})"
        // The window.name guard makes the call a no-op when the page has not defined the function.
        // The result callback is null, so the return value is discarded.
        binding.web.evaluateJavascript(script, null)
    }

    suspend fun startSignIn(context: Context) {
        val serverClientId = "SERVER_CLIENT_ID_PLACEHOLDER"
        val option = GetGoogleIdOption.Builder().setServerClientId(serverClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        try {
            // Suspends until the user picks an account or the request fails.
            val result = CredentialManager.create(context).getCredential(context, request)
            invokeWebFunction("RWAppSignInToken", GoogleIdTokenCredential.createFrom(result.credential.data).idToken)
        } catch (e: GetCredentialException) {
            // Only GetCredentialException is turned into a page callback with its type string. Any
            // other exception propagates to the caller, and finally still runs.
            invokeWebFunction("RWAppSignInFailed", e.type)
        } finally {
            // Cleared however the sign-in ends, so a later signIn can start again.
            signInStarted = false
        }
    }

    fun isInternalUrl(uri: Uri?): Boolean {
        return uri != null && uri.scheme == "https" && uri.host.equals(appUri.host, ignoreCase = true)
    }

    fun showErrorScreen(title: Int, message: Int, canRetry: Boolean) {
        binding.splash.visibility = View.GONE
        binding.progress.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the WebView's layout space.
        binding.web.visibility = View.INVISIBLE
        binding.messageTitle.setText(title)
        binding.messageText.setText(message)
        binding.retry.visibility = if (canRetry) View.VISIBLE else View.GONE
        binding.message.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Cancel any pending file-chooser request.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        if (webConfigured) {
            // Teardown order: stop loading, drop the bridge, detach from the parent, and only then
            // destroy.
            binding.web.stopLoading()
            // Remove the bridge before destroy().
            binding.web.removeJavascriptInterface("RWApp")
            // Detach from the view hierarchy before destroying.
            (binding.web.parent as? ViewGroup)?.removeView(binding.web)
            binding.web.destroy()
        }
        super.onDestroy()
    }

    override fun onPause() {
        if (webConfigured) {
            binding.web.onPause()
            // Writes in-memory cookies to persistent storage before the app may be killed in the
            // background.
            CookieManager.getInstance().flush()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (webConfigured) binding.web.onResume()
    }

    companion object {
        const val FLAG_NONE = 0
    }
}
