/*
 * Click listener keyed by number. For 0 the target is MainActivity, and a click hides the message,
 * shows the splash fully opaque and loads the page again.
 */
package app.webview

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import pk.brilavo.reader.MainActivity

class ClickHandler(private val number: Int, private val target: Any) : View.OnClickListener {

	override fun onClick(view: View) {
		when (number) {
			0 -> {
				val c = target as MainActivity
				(c.binding.message as LinearLayout).visibility = View.GONE
				(c.binding.splash as LinearLayout).alpha = 1.0f
				(c.binding.splash as LinearLayout).visibility = View.VISIBLE
				c.hasError = false
				// A current internal URL is reloaded; a null, empty or external one loads startUrl
				// instead.
				with ((c.binding.web as WebView).url) {
					if (!this.isNullOrEmpty() && c.isInternalUrl(Uri.parse(this))) {
						(c.binding.web as WebView).reload()
					} else {
						(c.binding.web as WebView).loadUrl(c.startUrl)
					}
				}
			}
		}
	}

}
