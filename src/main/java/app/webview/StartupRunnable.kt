package app.webview

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pk.brilavo.reader.MainActivity

class StartupRunnable(private val activity: MainActivity, private val type: Int) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                val c = activity
                // The flag is set before launching, so repeated signIn calls start at most one
                // sign-in at a time. It is never reset here; startSignIn clears it when it ends.
                if (c.onInternalPage && !c.signInStarted) {
                    c.signInStarted = true
                    c.lifecycleScope.launch {
                        c.startSignIn(c)
                    }
                }
            }
            else -> {
                val c = activity
                (c.binding.splash as LinearLayout).visibility = View.GONE
            }
        }
    }

}
