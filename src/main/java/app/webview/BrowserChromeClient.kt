/*
 * Connects WebView UI events to MainActivity: load progress animates the progress indicator, and a
 * file chooser request stores the WebView callback as fileChooserCallback before starting the
 * activity's image picker.
 */
package app.webview

import android.content.ActivityNotFoundException
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.google.android.material.progressindicator.LinearProgressIndicator
import pk.brilavo.reader.MainActivity

class BrowserChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        (activity.binding.progress as LinearProgressIndicator).setProgressCompat(newProgress, true)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        val c = activity
        // A request that is still pending is cancelled with null before the new callback replaces
        // it.
        c.fileChooserCallback?.onReceiveValue(null)
        c.fileChooserCallback = filePathCallback
        return try {
            c.launcher.launch("image/*")
            true
        } catch (e: ActivityNotFoundException) {
            // If no app can handle the pick, the callback is dropped and false tells WebView it
            // will not be called.
            c.fileChooserCallback = null
            false
        }
    }

}
