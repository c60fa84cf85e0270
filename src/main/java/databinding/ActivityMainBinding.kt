package databinding

import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

/** The views of R.layout.activity_main, in the order MainActivity passes them. */
class ActivityMainBinding(
    val root: FrameLayout,
    val message: LinearLayout,
    val messageText: TextView,
    val messageTitle: TextView,
    val progress: LinearProgressIndicator,
    val retry: MaterialButton,
    val splash: LinearLayout,
    val web: WebView,
)
