/*
 * Robolectric tests of how TapSdkManager reads the host data that the TestHost rule installs
 * through HostProvider.values. They cover ids, the login, language and locale resolution, the
 * device id fallback, and request signing. The signing test relies on the test server checking the
 * MAC, so a successful regions list call shows the signature was accepted.
 */
package app.tapsdk

import host.HostProvider
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import payment.PaymentNet
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class TapSdkManagerTest {
    @get:Rule val host = TestHost()
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun readsTheHostData() {
        assertEquals(TestHost.CLIENT_ID, TapSdkManager.getClientId())
        TapSdkManager.getLoginUser()!!.run { assertEquals(listOf(TestHost.LOGIN_ID, TestHost.MAC_KEY, "hmac-sha-256"), listOf(id, macKey, algorithm)) }
        assertEquals(TestHost.DEVICE_ID, TapSdkManager.deviceId)
        assertEquals(TestHost.API, TapSdkManager.api)
        // language: a temporary locale, else the SDK's, else the system's
        assertEquals("en_US", TapSdkManager.getLanguage())
        HostProvider.values["lang"] = "zh_CN"
        assertEquals("zh_CN", TapSdkManager.getLanguage())
        // applyLocale returns a context whose configuration uses the locale of the resolved
        // language.
        assertEquals(Locale.CHINA, TapSdkManager.applyLocale(context)!!.resources.configuration.locales[0])
        TapSdkManager.setTempLocale("ja_JP")
        assertEquals(Locale.JAPAN, TapSdkManager.getLocales()[0])
    }

    // deviceId is read once per process: this test runs in a sandbox of its own (a fresh TapSdkManager)
    @Test
    @Config(instrumentedPackages = ["app.tapsdk"])
    fun deviceIdFallsBackOnTheUuidFile() {
        HostProvider.values.remove("device_id")
        // With no device_id host value, deviceId falls back to the uuid file under
        // filesDir/tap_payment.
        context.filesDir.resolve("tap_payment").apply { mkdirs() }.resolve("uuid").writeText("uuid-from-file")
        assertEquals("uuid-from-file", TapSdkManager.deviceId)
    }

    @Test
    fun signRequestVerifiesOnTheServerAndNeedsALogin() {
        for (algorithm in listOf("hmac-sha-1", "hmac-sha-256")) {
            // Exercises both MAC algorithms, each with its own login id and key.
            host.logIn(algorithm, "user-$algorithm", "key-$algorithm")
            runBlocking { PaymentNet.RegionsApi.list() } // the server accepted the MAC
        }
        HostProvider.values.remove("current_user")
        // Without a login there is nothing to sign with, so signRequest returns null, and
        // PaymentNet then sends no Authorization header.
        assertNull(TapSdkManager.signRequest("POST", URL("${host.base}regions/list")))
    }
}
