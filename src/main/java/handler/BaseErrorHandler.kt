package handler

import android.content.Context
import com.taptap.payment.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns Alipay's raw error payload ({"code", "msg", "sub_msg"}) into the message to show.
 */
object BaseErrorHandler {
    fun getErrorInfo(context: Context, raw: String): String {
        val json = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            null
        }
        return json?.optString("sub_msg").takeUnless { it.isNullOrEmpty() }
            ?: json?.optString("msg").takeUnless { it.isNullOrEmpty() }
            ?: context.getString(R.string.payment_failed)
    }
}
