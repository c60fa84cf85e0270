/*
 * Runs bridge requests on the UI thread. Type 0 asks Play Integrity for a token bound to the
 * argument as nonce, on internal pages only, with AttestCallback answering the page; any other
 * type applies the argument as a color to the status and navigation bars.
 */
package app.webview

import android.graphics.Color
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import pk.brilavo.reader.MainActivity

class DelayedAction(private val activity: MainActivity, private val argument: String, private val type: Int) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                val value = argument
                val c = activity
                // Off internal pages nothing is requested, and the page gets no reply.
                if (c.onInternalPage) {
                    try {
                        val projectNumber = 0L
                        val request = IntegrityTokenRequest.builder().setNonce(value).setCloudProjectNumber(projectNumber).build()
                        val attestClient = IntegrityManagerFactory.create(c.applicationContext)
                        val task = attestClient.requestIntegrityToken(request)
                        task.addOnSuccessListener(AttestCallback(c))
                        task.addOnFailureListener(AttestCallback(c))
                    } catch (e: Exception) {
                        c.invokeWebFunction("RWAppAttestFailed", "-100")
                    }
                }
            }
            else -> {
                val c = activity
                val hexColor = argument
                val statusBarColor = try {
                    Color.parseColor(hexColor)
                } catch (e: IllegalArgumentException) {
                    // A color that cannot be parsed leaves both bars unchanged.
                    return
                }
                c.window.statusBarColor = statusBarColor
                c.window.navigationBarColor = statusBarColor
            }
        }
    }

}
