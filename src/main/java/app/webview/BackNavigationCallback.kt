/*
 * Acts on the page's answer to a back press. When the page did not consume it, the WebView goes
 * back in its history; failing that, a double-press exit rule applies, timed through
 * lastBackPressTime kept on MainActivity.
 */
package app.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import pk.brilavo.reader.MainActivity
import pk.brilavo.reader.R

class BackNavigationCallback(private val activity: MainActivity) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        val c = activity
        // "true" means the page's own back handler consumed the press
        if (value != "true") {
            val web = c.binding.web as WebView
            if (web.canGoBack()) {
                val url = web.url
                val path = if (url != null) Uri.parse(url).path else null
                // On the /read path history is not popped, so back goes straight to the exit
                // check.
                if (path != "/read") {
                    web.goBack()
                    return
                }
            }
            // A second press within two seconds closes the app
            val now = System.currentTimeMillis()
            // Example: presses 1500 ms apart finish the activity, while presses 2500 ms apart only
            // show the toast again.
            if (now - c.lastBackPressTime < 2000L) {
                c.finish()
            } else {
                c.lastBackPressTime = now
                Toast.makeText(c, R.string.press_back_again, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
