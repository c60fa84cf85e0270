package pk.brilavo.reader

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import app.webview.BrowserChromeClient
import app.webview.BrowserWebViewClient
import app.webview.NativeBridge
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val MainActivity.web get() = shadowOf(binding.web)
    private val MainActivity.bridge get() = web.getJavascriptInterface("RWApp") as NativeBridge
    private fun MainActivity.open(url: String) = web.webViewClient.onPageStarted(binding.web, url, null)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startShowsSplashAndLoadsStartPageWithBridgeAndClients() {
        val a = launch()
        assertEquals("https://books.example/read", a.web.lastLoadedUrl)
        assertTrue(a.web.webViewClient is BrowserWebViewClient)
        assertTrue(a.web.webChromeClient is BrowserChromeClient)
        assertTrue(a.web.getJavascriptInterface("RWApp") is NativeBridge)
        assertEquals(View.VISIBLE, a.binding.splash.visibility)
        assertEquals(View.GONE, a.binding.message.visibility)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun signInDeliversTheProvidersTokenAndAllowsAnother() {
        // A device without the system credential service, so Credential Manager uses the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val a = launch()
        a.open("https://books.example/read")
        repeat(2) {
            a.binding.web.evaluateJavascript("", null)
            a.bridge.signIn()
            idle()
            val token = Regex("RWAppSignInToken\\(\"(.+)\"\\)").find(a.web.lastEvaluatedJavascript)!!.groupValues[1]
            val claims = String(Base64.getUrlDecoder().decode(token.split(".")[1]))
            assertTrue(claims, claims.contains("\"aud\":\"SERVER_CLIENT_ID_PLACEHOLDER\""))
            assertFalse(a.signInStarted)
        }
    }
}
