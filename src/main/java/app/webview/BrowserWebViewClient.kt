/*
 * Keeps MainActivity's page state in step with WebView loading and confines the WebView to URLs
 * that isInternalUrl accepts. Load events update onInternalPage, hasError, the progress bar, the
 * splash and the error screen. Main-frame errors pick an offline or a load-error message,
 * non-internal http(s) requests get an empty body, and external main-frame links go to other apps.
 */
package app.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.ByteArrayInputStream
import pk.brilavo.reader.MainActivity
import pk.brilavo.reader.R

class BrowserWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        // Tracking history updates as well as page starts keeps onInternalPage matched to the
        // current URL; that flag gates attest, sign-in and token.
        activity.onInternalPage = activity.isInternalUrl(url?.let { Uri.parse(it) })
    }

    override fun onPageFinished(view: WebView, url: String?) {
        val c = activity
        (c.binding.progress as LinearProgressIndicator).visibility = View.GONE
        CookieManager.getInstance().flush()
        // After a recorded main-frame error, the error screen and splash are left as they are.
        if (c.hasError) return
        (c.binding.message as LinearLayout).visibility = View.GONE
        (c.binding.web as WebView).visibility = View.VISIBLE
        // Only a visible splash fades; its end action, StartupRunnable type 1, then sets it to
        // GONE.
        if ((c.binding.splash as LinearLayout).visibility == View.VISIBLE) {
            (c.binding.splash as LinearLayout).animate()
                .alpha(0f)
                .setDuration(220L)
                .withEndAction(StartupRunnable(activity, 1))
                .start()
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        activity.onInternalPage = activity.isInternalUrl(url?.let { Uri.parse(it) })
        activity.hasError = false
        (activity.binding.progress as LinearProgressIndicator).visibility = View.VISIBLE
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources are ignored.
        if (!request.isForMainFrame) return
        val c = activity
        c.hasError = true
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Without a connectivity service the device is assumed to be online
        val online = cm?.let { manager ->
            manager.activeNetwork?.let { network ->
                manager.getNetworkCapabilities(network)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: false
        } ?: true
        // Example: an active network with internet capability, or no connectivity service at all,
        // selects the load-error text; no active network, or one without that capability, selects
        // the offline text.
        val titleRes = if (online) R.string.load_error_title else R.string.offline_title
        val messageRes = if (online) R.string.load_error_message else R.string.offline_message
        c.showErrorScreen(titleRes, messageRes, true)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true reports the crash as handled, so the process is not killed; recreate then
        // builds a new WebView.
        activity.recreate()
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val scheme = request.url.scheme
        return if ((scheme == "http" || scheme == "https") && !activity.isInternalUrl(request.url)) {
            // The empty body keeps the request off the network, and null lets internal and
            // non-http requests load normally.
            WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        } else null
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val c = activity
        return if (c.isInternalUrl(uri)) {
            false
        } else {
            if (request.isForMainFrame) {
                val scheme = uri.scheme
                // Only these schemes are opened in other apps; any other scheme, and every
                // subframe request, is dropped.
                if (scheme != null && scheme in setOf("https", "mailto", "tel", "whatsapp")) {
                    try {
                        c.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(c, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Returning true keeps every external URL out of the WebView.
            true
        }
    }

}
