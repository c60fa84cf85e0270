package app.webview

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import b0.H_2
import java.util.concurrent.CopyOnWriteArrayList
import pk.brilavo.reader.MainActivity

/**
 * owner must match mode, because handleBack casts it without checking.
 */
class BackHandler(var enabled: Boolean) {

	var enabledChangedCallback: J1.a_2? = null

	// 0: back handling of the main activity, otherwise of the fragment manager
	var mode: Int = 0

	var owner: Any? = null

	val cancellables = CopyOnWriteArrayList<Any?>()

	constructor(h: H_2) : this(false) {
		mode = 1
		owner = h
	}

	constructor(activity: MainActivity) : this(true) {
		mode = 0
		owner = activity
	}

	fun handleBack() {
		when (mode) {
			0 -> {
				val c = owner as MainActivity
				// Until the WebView is ready, or while the message screen shows, back finishes the
				// activity without asking the page.
				if (c.webViewReady) {
					if ((c.binding.message as LinearLayout).visibility != View.VISIBLE) {
						(c.binding.webView as WebView).evaluateJavascript(
							"(function(){try{return !!(window.RWBack&&window.RWBack())}catch(e){return false}})()",
							BackNavigationCallback(c)
						)
						return
					}
				}
				c.finish()
			}
			else -> {
				val h = owner as H_2
				h.y(true)
				if (h.h.enabled) {
					h.N()
				} else {
					h.g_2.c()
				}
			}
		}
	}
}
