/*
 * Routes asynchronous results to MainActivity: a picked Uri goes to the pending WebView
 * file-chooser callback, and an integrity token request ends in a page call to RWAppAttestToken or
 * RWAppAttestFailed.
 */
package app.webview

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenResponse
import pk.brilavo.reader.MainActivity

class AttestCallback(private val activity: MainActivity) : ActivityResultCallback<Uri?>, OnFailureListener,
    OnSuccessListener<IntegrityTokenResponse> {

    override fun onActivityResult(o: Uri?) {
        val result = if (o != null) arrayOf(o) else null
        activity.fileChooserCallback?.onReceiveValue(result)
        // Cleared after delivery so that onShowFileChooser does not answer this callback a second
        // time.
        activity.fileChooserCallback = null
    }

    override fun onFailure(e: Exception) {
        val failure = e as? IntegrityServiceException
        // Exceptions that are not IntegrityServiceException report -100, as DelayedAction does
        // when the request cannot be built.
        val code = if (failure != null) failure.errorCode else -100
        activity.invokeWebFunction("RWAppAttestFailed", code.toString())
    }

    override fun onSuccess(response: IntegrityTokenResponse) {
        activity.invokeWebFunction("RWAppAttestToken", response.token())
    }

}
