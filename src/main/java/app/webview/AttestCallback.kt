package app.webview

import android.net.Uri
import T0.c_2
import c.b_2
import pk.brilavo.reader.MainActivity

class AttestCallback(private val activity: MainActivity) : b_2<Uri?>, c_2 {

    override fun m(o: Uri?) {
        val result = if (o != null) arrayOf(o) else null
        // Null is delivered when no Uri was picked, and the callback is cleared so it is answered
        // only once.
        activity.fileChooserCallback?.onReceiveValue(result)
        activity.fileChooserCallback = null
    }

    override fun onFailure(e: Exception) {
        val failure = e as? x1.a_2
        // Any other exception type reports -100.
        val code = if (failure != null) failure.b.b else -100
        activity.invokeWebFunction("RWAppAttestFailed", code.toString())
    }

}
