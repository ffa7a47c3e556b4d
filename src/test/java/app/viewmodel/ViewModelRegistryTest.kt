/*
 * Checks, under Robolectric, how a fragment that implements ViewModelHost gets its view models
 * through its ViewModelRegistry. The first test starts PaymentActivity, uses until to run the main
 * looper until both the page's and the activity's bindings show, then compares what
 * PurchasePage.fragmentViewModel returns with the instances ViewModelProvider holds for the
 * activity and for the page. The second test puts two delegates for one class into a bare fragment
 * and checks which one is used.
 */
package app.viewmodel

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import app.payment.viewmodel.FlowStateViewModel
import app.payment.viewmodel.PurchasePageViewModel
import app.payment.viewmodel.RegionPageViewModel
import com.taptap.payment.R
import com.taptap.payment.sdk.activity.PaymentActivity
import com.taptap.payment.sdk.page.PurchasePage
import com.taptap.payment.sdk.payments.until
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class ViewModelRegistryTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun activityAndPageGetTheirRegisteredViewModelsBound() {
        // The "product" extra picks what the purchase page checks out, and the texts awaited below
        // depend on it.
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java).putExtra("product", "coins_100")
        val activity = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        // the page's binding shows the checkout that the page put into its view model
        until { activity.findViewById<TextView>(R.id.productNameText)?.takeIf { it.text == "100 Coins" } }
        // the activity's binding shows the content once the flow that the page ran on the shared view model is done
        until { activity.findViewById<View>(R.id.nav_host_fragment)!!.takeIf { it.visibility == View.VISIBLE } }

        // The page is the NavHostFragment's primary navigation fragment, so this cast holds only
        // while the purchase page is the current destination.
        val page = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as PurchasePage
        // FlowStateViewModel is resolved in the activity's scope, so the page gets the activity's
        // own instance; assertSame checks identity, not equality.
        assertSame(ViewModelProvider(activity)[FlowStateViewModel::class.java], page.fragmentViewModel(FlowStateViewModel::class))
        assertSame(ViewModelProvider(page)[PurchasePageViewModel::class.java], page.fragmentViewModel(PurchasePageViewModel::class))
        // A class with no delegate in the page's registry makes fragmentViewModel throw
        // IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException::class.java) { page.fragmentViewModel(RegionPageViewModel::class) }
    }

    class TwiceRegistered : Fragment(), ViewModelHost {
        /**
         * Both delegates name FlowStateViewModel: the fragment-scoped one comes first, the
         * activity-scoped one second.
         */
        override val viewModelRegistry = ViewModelRegistry(
            ViewModelDelegate(0, FlowStateViewModel::class), ActivityViewModelDelegate(0, FlowStateViewModel::class)
        )
    }

    @Test
    fun laterDelegateForTheSameClassWins() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = TwiceRegistered()
        // commitNow attaches the fragment at once, so it has its activity before fragmentViewModel
        // is called.
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        // Getting the activity's instance shows that the later ActivityViewModelDelegate replaced
        // the earlier ViewModelDelegate for that class.
        assertSame(ViewModelProvider(activity)[FlowStateViewModel::class.java], fragment.fragmentViewModel(FlowStateViewModel::class))
    }
}
