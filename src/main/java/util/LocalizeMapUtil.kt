package util

import android.content.Context
import com.taptap.payment.R

/**
 * Maps a server message key (e.g. "order_unpaid") to its localized text; an unknown key stays as it is.
 */
object LocalizeMapUtil {
    private val messages = mapOf(
        "order_unpaid" to R.string.order_unpaid,
    )

    fun map(context: Context, message: String): String =
        messages[message]?.let { context.getString(it) } ?: message
}
