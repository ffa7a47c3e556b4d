// Stand-in for the host app's content providers (a sign-in service and its settings), which the plug-in reads
// through app.tapsdk.TapSdkManager: <package>.tap_user.provider (current_user → column auth_data, the login's JSON),
// <package>.tap_config.provider (client_id, lang → column data) and <package>.tap_payment.provider (device_id, api →
// column data). They serve what the example host or a test puts into HostProvider.values (keyed by the path) and
// delete what the plug-in clears.
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

open class HostProvider(private val column: String, private val paths: Set<String>) : ContentProvider() {

    companion object {
        /** The host's data by path: current_user, client_id, lang, device_id, api. */
        val values = ConcurrentHashMap<String, String>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(column)).apply {
            uri.lastPathSegment?.takeIf { it in paths }?.let { values[it] }?.let { addRow(arrayOf(it)) }
        }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        if (uri.lastPathSegment in paths && values.remove(uri.lastPathSegment) != null) 1 else 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class UserProvider : HostProvider("auth_data", setOf("current_user"))

class ConfigProvider : HostProvider("data", setOf("client_id", "lang"))

class PaymentProvider : HostProvider("data", setOf("device_id", "api"))
