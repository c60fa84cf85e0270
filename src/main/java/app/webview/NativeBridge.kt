/*
 * Object exposed to page JavaScript. Its methods run on a WebView background thread, so they
 * either return a value directly or post the work to the UI thread as DelayedAction or
 * StartupRunnable, since activity windows and views must be touched from that thread.
 */
package app.webview

import android.webkit.JavascriptInterface
import pk.brilavo.reader.MainActivity

class NativeBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun attest(nonce: String) {
        val value = activity
        value.runOnUiThread(
            DelayedAction(activity, nonce, 0),
        )
    }

    @JavascriptInterface
    fun setBarColor(hex: String) {
        val value = activity
        value.runOnUiThread(
            DelayedAction(activity, hex, 1),
        )
    }

    @JavascriptInterface
    fun signIn() {
        val value = activity
        // signIn does not guard against repeated calls itself; StartupRunnable does.
        value.runOnUiThread(
            StartupRunnable(activity, 0),
        )
    }

    // Returns "v1.<timestamp>.<hex HMAC-SHA256 of "v1.<timestamp>">" on internal pages, else ""
    @JavascriptInterface
    fun token(): String {
        val c = activity
        if (c.onInternalPage) {
            val secret = "TOKEN_SECRET_PLACEHOLDER"
            if (secret.isNotEmpty()) {
                val ts = System.currentTimeMillis().toString()
                val key = javax.crypto.spec.SecretKeySpec(secret.toByteArray(), "HmacSHA256")
                val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply { init(key) }
                // Each MAC byte becomes two lowercase hex digits, so the 32-byte HMAC-SHA256
                // result gives 64 characters.
                val sig = mac.doFinal("v1.$ts".toByteArray()).joinToString("") { "%02x".format(it) }
                return "v1.$ts.$sig"
            }
        }
        return ""
    }

    @JavascriptInterface
    fun version(): Int {
        return 8
    }

}
