/*
 * Handles back presses for MainActivity. When web content is configured and no error message is
 * showing, the page's RWBack function is asked whether it consumed the press, and
 * BackNavigationCallback acts on the answer; otherwise the activity finishes.
 */
package app.webview

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import java.util.concurrent.CopyOnWriteArrayList
import pk.brilavo.reader.MainActivity

class BackHandler(enabled: Boolean) : OnBackPressedCallback(enabled) {

	// 0: back handling of the main activity, otherwise of the fragment manager
	var mode: Int = 0

	var owner: Any? = null

	val cancellables = CopyOnWriteArrayList<Any?>()

	constructor(activity: MainActivity) : this(true) {
		mode = 0
		owner = activity
	}

	override fun handleOnBackPressed() = handleBack()

	fun handleBack() {
		when (mode) {
			0 -> {
				val c = owner as MainActivity
				if (c.webConfigured) {
					// While the error message is visible the page is not asked, and back closes
					// the activity.
					if ((c.binding.message as LinearLayout).visibility != View.VISIBLE) {
						(c.binding.web as WebView).evaluateJavascript(
							"(function(){try{return !!(window.RWBack&&window.RWBack())}catch(e){return false}})()",
							BackNavigationCallback(c)
						)
						return
					}
				}
				c.finish()
			}
		}
	}
}
