package webview

import android.view.View

/** Consumes every long click, so the WebView shows no text selection or context menu. */
class LongClickBlocker : View.OnLongClickListener {
    override fun onLongClick(v: View) = true
}
