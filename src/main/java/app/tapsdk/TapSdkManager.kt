/*
 * Reads the login, client id, language, device id and api value from content providers under the
 * app's own package name. Each query takes the first row's column and falls back to null,
 * "UNKNOWN" or 0. The login data feeds signRequest, which builds a MAC header from an HMAC over
 * the timestamp, nonce and request parts. The chosen locale is a temporary override first, then
 * the provider language, then the system configuration, and applyLocale pushes that choice into a
 * Context.
 */
package app.tapsdk

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.util.Base64
import android.util.Log
import androidx.core.os.LocaleListCompat
import app.context.AppContextHolder
import com.taptap.shadow.core.runtime.UriConverter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object TapSdkManager {

    private const val TAG = "TapSDKManager"

    /**
     * The three URIs are built once, when the object is first initialized, from the package name
     * of the context AppContextHolder returns at that moment.
     */
    private val currentUserUri = UriConverter.parse(
        "content://${context.packageName}" + ".tap_user.provider/current_user"
    )

    private val configUri = UriConverter.parse(
        "content://${context.packageName}" + ".tap_config.provider"
    )

    private val paymentUri = UriConverter.parse(
        "content://${context.packageName}" + ".tap_payment.provider"

    )

    /**
     * This is a getter rather than a stored field, so each access asks AppContextHolder again.
     */
    val context: Context
        get() = AppContextHolder.get()

    /**
     * 用于记录当前的语言的 Locale
     */
    private var tempLocales: LocaleListCompat? = null

    fun getClientId(): String? {
        val cursor = context.contentResolver.query(
            UriConverter.build(configUri.buildUpon().appendPath("client_id")),
            null,
            null,
            null,
            null
        )
        // A null cursor, an empty result or a missing data column all give null. The return inside
        // use still closes the cursor, because use closes it in a finally step before the method
        // exits.
        return if (cursor == null) {
            Log.e(TAG, "Get client id cursor is null")
            null
        } else {
            cursor.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("data")
                    if (index < 0) {
                        null
                    } else {
                        return it.getString(index)
                    }
                } else {
                    Log.d(TAG, "pid:${android.os.Process.myPid()}:Get client id No Records Found")
                    null
                }
            }
        }
    }

    fun clearClientId() {
        context.contentResolver.delete(UriConverter.build(configUri.buildUpon().appendPath("client_id")), null, null)
    }

    fun clearLoginUser() {
        context.contentResolver.delete(currentUserUri, null, null)
    }

    fun getLoginUser(): LoginData? {
        val cursor = context.contentResolver.query(currentUserUri, null, null, null, null)
        return if (cursor == null) {
            Log.e(TAG, "getLoginUser cursor is null")
            null
        } else {
            cursor.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("auth_data")
                    if (index < 0) {
                        null
                    } else {
                        // The auth_data column holds JSON; a string that does not fit LoginData
                        // makes kotlinx.serialization throw, and nothing here catches it.
                        return Json.decodeFromString<LoginData>(it.getString(index))
                    }
                } else {
                    Log.d(TAG, "pid:${android.os.Process.myPid()}:Get TapLoginData No Records Found")
                    null
                }
            }
        }
    }

    /**
     * Returns the raw language string, such as en_US, which getLocales splits on underscores.
     */
    private fun getLanguageFromSDK(): String? {
        val cursor = context.contentResolver.query(
            UriConverter.build(configUri.buildUpon().appendPath("lang")),
            null,
            null,
            null,
            null
        )
        return if (cursor == null) {
            Log.e(TAG, "getLanguageFromSDK cursor is null")
            null
        } else {
            cursor.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("data")
                    if (index < 0) {
                        null
                    } else {
                        return it.getString(index)
                    }
                } else {
                    Log.d(TAG, "pid:${android.os.Process.myPid()}:getLanguageFromSDK No Records Found")
                    null
                }
            }
        }
    }

    val deviceId: String by lazy {
        val cursor = context.contentResolver.query(
            UriConverter.build(paymentUri.buildUpon().appendPath("device_id")),
            null,
            null,
            null,
            null
        )
        val id = if (cursor == null) {
            Log.e(TAG, "deviceID cursor is null")
            "UNKNOWN"
        } else {
            cursor.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("data")
                    if (index < 0) {
                        "UNKNOWN"
                    } else {
                        return@use it.getString(index)
                    }
                } else {
                    Log.d(TAG, "pid:${android.os.Process.myPid()}:Get deviceId No Records Found")
                    "UNKNOWN"
                }
            }
        }
        // When the provider gives nothing, tap_payment/uuid is read under filesDir, or under its
        // parent when filesDir's path does not end in /files. Any error while reading, including a
        // missing file, is swallowed and UNKNOWN is kept; lazy caches whichever result comes
        // first.
        if (id != "UNKNOWN") {
            return@lazy id
        } else {
            try {
                var files = context.filesDir
                if (!files.path.endsWith("/files")) {
                    files = files.parentFile
                }
                return@lazy (files.resolve("tap_payment/uuid")).readText()
            } catch (e: Throwable) {
                // ignore
            }
            return@lazy id
        }
    }

    /**
     * Follows the same query pattern as deviceId but reads an Int, with 0 for every failure case;
     * the value is cached after first access.
     */
    val api by lazy {
        val cursor = context.contentResolver.query(
            UriConverter.build(paymentUri.buildUpon().appendPath("api")),
            null,
            null,
            null,
            null
        )
        val id = if (cursor == null) {
            Log.e(TAG, "api cursor is null")
            0
        } else {
            cursor.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("data")
                    if (index < 0) {
                        0
                    } else {
                        return@use it.getInt(index)
                    }
                } else {
                    Log.d(TAG, "pid:${android.os.Process.myPid()}:Get api No Records Found")
                    0
                }
            }
        }
        return@lazy id
    }

    fun getLocales(): LocaleListCompat {
        // A non-empty temporary override wins; an empty list is treated as unset.
        tempLocales?.takeIf { it.size() > 0 }?.let { return it }
        val locales = getLanguageFromSDK()
        // The parts are language, country and variant: en_US gives Locale("en", "US"), while an
        // empty string or more than three parts gives null.
        val locale = locales?.takeIf { it.isNotEmpty() }?.split("_")?.let {
            when (it.size) {
                1 -> Locale(it[0])
                2 -> Locale(it[0], it[1])
                3 -> Locale(it[0], it[1], it[2])
                else -> null
            }
        }
        if (locale != null) {
            return LocaleListCompat.create(locale)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleListCompat.wrap(context.resources.configuration.locales)
        } else {
            return LocaleListCompat.create(context.resources.configuration.locale)
        }
    }

    fun getLanguage(): String {
        // Gives en_US, or just the language when the country is empty; an empty list gives "en".
        return getLocales().get(0)?.let { "${it.language}${if (it.country.isNullOrEmpty()) "" else "_" + it.country}" } ?: "en"
    }

    fun signRequest(method: String, url: URL): String? {
        val data = getLoginUser() ?: return null
        // Seconds since the epoch, zero-padded to ten digits with US formatting so the device
        // locale cannot change the text.
        val ts = String.format(Locale.US, "%010d", System.currentTimeMillis() / 1000)
        val nonce = UUID.randomUUID().toString().substring(0, 5)
        val hExt = ""
        val query = url.query?.let { "?$it" } ?: ""
        // port
        val port = if (url.port == -1) url.defaultPort else url.port
        // host
        val host = url.host
        val text =
            "$ts\n" +
                    "$nonce\n" +
                    "$method\n" +
                    "${url.path}$query\n" +
                    "$host\n" +
                    "$port\n" +
                    "$hExt\n"
        // An unknown algorithm name falls back to HmacSHA1.
        val macAlgorithm = when (data.algorithm) {
            "hmac-sha-1" -> "HmacSHA1"
            "hmac-sha-256" -> "HmacSHA256"
            else -> "HmacSHA1"
        }
        // The key is the UTF-8 bytes of macKey, since Kotlin's toByteArray defaults to UTF-8.
        val key = SecretKeySpec(data.macKey.toByteArray(), macAlgorithm)
        val mac = Mac.getInstance(macAlgorithm)
        mac.init(key)
        // NO_WRAP keeps line breaks out of the Base64 digest placed in the header.
        val hash = String(Base64.encode(mac.doFinal(text.toByteArray(Charset.forName("UTF-8"))), Base64.NO_WRAP), Charset.forName("UTF-8"))
        return "MAC id=\"${data.id}\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$hash\""
    }

    fun setTempLocale(locales: String?) {
        if (locales.isNullOrEmpty()) {
            tempLocales = null
            return
        }
        val locale = locales.split("_").let {
            when (it.size) {
                1 -> Locale(it[0])
                2 -> Locale(it[0], it[1])
                3 -> Locale(it[0], it[1], it[2])
                else -> null
            }
        } ?: return
        tempLocales = LocaleListCompat.create(locale)
        Log.d(TAG, "setTempLocale: ${locales} ${tempLocales}")
    }

    fun applyLocale(context: Context?): Context? {
        // The parameter shadows the object's context property, so only the passed context is
        // changed.
        context ?: return null
        val resources = context.resources
        val configuration = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The cast relies on unwrap returning a platform LocaleList on API 24 and later.
            configuration.setLocales(getLocales().unwrap() as LocaleList)
        } else {
            configuration.setLocale(getLocales().get(0))
        }
        // This changes the passed context's own resources, and the returned context is a new one
        // built from the updated configuration.
        context.resources.updateConfiguration(configuration, resources.displayMetrics)
        return context.createConfigurationContext(context.resources.configuration)
    }
}
