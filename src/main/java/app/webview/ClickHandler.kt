package app.webview

import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.datepicker.m_2
import pk.brilavo.reader.MainActivity
import u1.d
import u1.j_2
import u1.u_2

/**
 * The target must be the type cast in the branch chosen by number, or the cast throws
 * ClassCastException.
 */
class ClickHandler(private val number: Int, private val target: Any) : View.OnClickListener {

	override fun onClick(view: View) {
		when (number) {
			0 -> {
				val c = target as MainActivity
				(c.binding.message as LinearLayout).visibility = View.GONE
				(c.binding.splash as LinearLayout).alpha = 1.0f
				(c.binding.splash as LinearLayout).visibility = View.VISIBLE
				c.hasError = false
				// Reloads only an internal page. A null, empty or external url restarts from
				// startUrl.
				with ((c.binding.webView as WebView).url) {
					if (!this.isNullOrEmpty() && c.isInternalUrl(Uri.parse(this))) {
						(c.binding.webView as WebView).reload()
					} else {
						(c.binding.webView as WebView).loadUrl(c.startUrl)
					}
				}
			}
			1 -> {
				val c = target as m_2
				c.O()
				throw NullPointerException()
			}
			2 -> {
				val c = target as d
				c.i?.let {
					it.text?.clear()
					c.q()
				}
			}
			3 -> {
				val c = target as j_2
				c.u()
			}
			else -> {
				val c = target as u_2
				c.f?.let {
					val l = it.selectionEnd
					// Toggle between hidden and visible password text
					if (it.transformationMethod is PasswordTransformationMethod) {
						it.transformationMethod = null
					} else {
						it.transformationMethod = PasswordTransformationMethod.getInstance()
					}
					// selectionEnd is negative when there is no selection, and only then is the
					// cursor left alone after the swap.
					if (l >= 0) {
						(it as EditText).setSelection(l)
					}
					c.q()
				}
			}
		}
	}

}
