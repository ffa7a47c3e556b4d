/*
 * Starts PaymentActivity with a product, quantity, extra and binder callback, then waits until the
 * list has rows or the page has finished. If rows appeared, it measures and lays out the list at
 * 1080 px wide and prints the header fields and each row's visible texts with a selection mark. It
 * then lays out the whole window at 1080×1920 and renders it to a PNG.
 */
package example

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.R
import com.taptap.payment.api.ITapPayment
import com.taptap.payment.sdk.activity.PaymentActivity
import com.taptap.payment.sdk.payments.until
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import remote.PurchaseCallback
import testing.TestHost

/**
 * The example host (the README's start): with the payment server and host-data stand-ins running, it starts the
 * purchase page for `-Dproduct=` (default coins_100) and `-Dquantity=` (default 1), with a callback that prints what
 * it gets, prints what the page shows and saves a picture of it to target/purchase-page.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    /**
     * The rule's setup runs before `start` and its teardown after it.
     */
    @get:Rule
    val host = TestHost()

    @Test
    fun start() {
        // Sent as a binder in the extras; each callback only prints its arguments.
        val callback = object : PurchaseCallback.Stub() {
            override fun onCancel(extra: String?) = println("host: onCancel($extra)")
            override fun onFinish(orderId: String, extra: String?) = println("host: onFinish($orderId, $extra)")
            override fun onError(error: ITapPayment.Error, extra: String?) = println("host: onError($error, $extra)")
        }
        val extras = Bundle().apply {
            putString("product", System.getProperty("product", "coins_100"))
            // A non-numeric `-Dquantity` makes `toInt` throw before the page is started.
            putInt("quantity", System.getProperty("quantity", "1").toInt())
            putString("extra", "example")
            putBinder("callback", callback)
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java).putExtras(extras)
        // `use` closes the controller when the block ends, including on the early return below.
        Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            // Lazy, so the list is looked up only after the wait has found it.
            val list by lazy { activity.findViewById<RecyclerView>(R.id.recyclerView)!! }
            // The lambda gives null while the list is empty and the page is open. It gives the row
            // count once rows exist, or 0 if the activity is finishing, so the wait ends either
            // way.
            until { (activity.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0).takeIf { it > 0 } ?: if (activity.isFinishing) 0 else null }
            // A page that finished without showing rows has nothing to print or draw.
            if (activity.isFinishing) return
            // Lays the list out at an exact 1080 px width with no height limit, so its rows exist
            // as children before they are read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            list.layout(0, 0, 1080, list.measuredHeight)
            // Null for a missing or non-visible view; the discount is printed as "" instead of
            // null.
            fun text(id: Int) = activity.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text
            println("page: ${text(R.id.productNameText)} | ${text(R.id.priceText)} | ${text(R.id.discountText) ?: ""} | region ${text(R.id.regionText)}")
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                val texts = listOf(R.id.titleText, R.id.subtitleText, R.id.amountText, R.id.hintText)
                    .mapNotNull { id -> row.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text }
                // A selected row is marked "(x)" and the others "( )".
                println("  ${if (row.isSelected) "(x)" else "( )"} ${texts.joinToString(" | ")}")
            }
            println("total: ${text(R.id.quantityText)}, pay enabled: ${activity.findViewById<View>(R.id.payButton)?.isEnabled}")
            val root = activity.window.decorView
            // `drawToBitmap` needs a laid-out view with a size, so the decor view gets a fixed
            // 1080×1920.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            // The path is relative to the working directory, and opening it fails if `target` does
            // not exist. PNG is lossless, so the quality of 100 does not change the output.
            File("target/purchase-page.png").outputStream().use { root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/purchase-page.png")
        }
    }
}
