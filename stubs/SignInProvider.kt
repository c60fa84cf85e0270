// Stand-in for Google's sign-in service (the Play services provider of Credential Manager), which
// is not here. Credential Manager finds it through the manifest's CREDENTIAL_PROVIDER_KEY on a
// device without a system credential service. It signs in one test account: the ID token is an
// unsigned JWT made from the request's server client id and nonce.
package stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class SignInProvider(context: Context) : CredentialProvider {
    private val account = "reader.test@example.com"

    /**
     * Fixed to true; the Play services provider checks Google Play services on the device.
     */
    override fun isAvailableOnDevice() = true

    /**
     * Answers at once with one fixed account and ignores the cancellation signal, where the real
     * provider shows its own sign-in screen.
     */
    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException()) }
            return
        }
        val claims = JSONObject().put("iss", "stubs.SignInProvider").put("aud", option.serverClientId)
            .put("sub", account).put("email", account).put("iat", System.currentTimeMillis() / 1000)
        option.nonce?.let { claims.put("nonce", it) }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val idToken = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(claims.toString().toByteArray()) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    /**
     * Always fails as unsupported, though the Play services provider can save passwords and
     * passkeys.
     */
    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = executor.execute { callback.onError(ClearCredentialUnsupportedException()) }
}
