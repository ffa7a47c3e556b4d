package com.taptap.payment.sdk.activity

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import app.BR
import app.binding.FlowBinding
import app.payment.viewmodel.FlowStateViewModel
import app.viewmodel.BindingActivity
import app.viewmodel.ViewModelDelegate
import com.taptap.payment.R

/**
 * The purchase screen that the host starts with the extras "product", "quantity", "extra" and the "callback" binder;
 * they become the start arguments of the pages' navigation graph.
 */
class PaymentActivity : BindingActivity<FlowBinding>(
    R.layout.activity_payment,
    ViewModelDelegate(BR.viewModel, FlowStateViewModel::class)
) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar?.toolbar)
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Debian's aapt knows no navigation resources: the graph is an xml resource, inflated here.
        navHost.navController.run { setGraph(navInflater.inflate(R.xml.nav_payment), intent.extras) }
    }
}
