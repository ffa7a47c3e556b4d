package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The purchase page's part for a payment: a fragment that attaches it while being created. */
class HostFragment : Fragment() {
    var attach: (Fragment) -> Unit = {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attach(this)
    }
}

fun hostActivity(attach: (Fragment) -> Unit): FragmentActivity =
    Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
        it.supportFragmentManager.beginTransaction().add(HostFragment().also { f -> f.attach = attach }, null).commitNow()
    }

/**
 * Runs [pay] on the main thread as the purchase page does, hands the activity it starts to [play] (which returns it
 * finished), delivers that activity's result back, and returns what [pay] threw (null when it returned).
 */
fun payThroughActivity(host: FragmentActivity, pay: suspend () -> Unit, play: (Intent) -> Activity): Throwable? {
    val result = CoroutineScope(Dispatchers.Main).async { runCatching { pay() }.exceptionOrNull() }
    val started = until { shadowOf(host).nextStartedActivityForResult?.intent }
    val activity = play(started)
    shadowOf(host).receiveResult(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    return runBlocking { until { if (result.isCompleted) result else null }.await() }
}

/**
 * Plays the PayPal flow of BraintreeActivity started with [intent]: waits for the browser to be opened on the billing
 * agreement's approval page, leaves for it and comes back, through the page's return address when [approve]. Returns
 * the activity, finished.
 */
fun payPal(intent: Intent, approve: Boolean): Activity {
    val controller = Robolectric.buildActivity(BraintreeActivity::class.java, intent).setup()
    // taken from the started-for-result list, where the page looks for the next payment activity
    val page = until { shadowOf(controller.get()).nextStartedActivityForResult?.intent?.dataString?.takeIf { it.contains("/braintree/") } }
    controller.pause()
    if (approve) {
        val back = (URL(page).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        val returned = Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE)
        // the system's part: the address must resolve to the waiting BraintreeActivity, not start a new one
        val target = controller.get().packageManager.resolveActivity(returned, 0)?.activityInfo
        check(target?.name == BraintreeActivity::class.java.name) { "return address resolves to ${target?.name}" }
        check(target!!.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || target.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            "BraintreeActivity's launch mode ${target.launchMode} starts a new instance for the return address"
        }
        controller.newIntent(returned)
    }
    val activity = controller.resume().get()
    until { if (activity.isFinishing) true else null }
    return activity
}

/** Runs the main looper until [value] gives non-null (at most ~5 s). */
fun <T : Any> until(value: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) // delayed finishes come due too
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
