/*
 * Runs the purchase screen. It reads the product, quantity and extra value from the navigation
 * arguments, checks the product out through PurchasePageViewModel on the IO dispatcher, and turns
 * the returned channels into rows for a PaymentMethodAdapter. LiveData on the view model drive the
 * screen: busy animates the progress drawable and blocks row clicks, orderResult and error are
 * consumed once and reset to null, and paymentMethods and selectedIndex feed the adapter. onAttach
 * registers the payment implementations in a PaymentManager kept on the view model, and it runs
 * before onViewCreated. Each path that closes the page reports to the PurchaseCallback binder and
 * then finishes the activity. Tracked listeners hand the companion helpers their extra map to fill
 * from the captured view model.
 */
package com.taptap.payment.sdk.page

import adapter.PaymentMethodAdapter
import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import app.viewmodel.ActivityViewModelDelegate
import app.viewmodel.BindingFragment
import app.viewmodel.ViewModelDelegate
import app.viewmodel.fragmentViewModel as getViewModel
import app.payment.bean.PaymentChannel
import app.models.PaymentModels
import app.payment.bean.OrderBase
import coil.imageLoader
import coil.request.ImageRequest
import com.taptap.payment.api.ITapPayment
import com.taptap.payment.sdk.payments.AlipayPayment
import com.taptap.payment.sdk.payments.BraintreePayment
import com.taptap.payment.sdk.payments.PaymentManager
import com.taptap.payment.sdk.payments.StripePayment
import app.binding.BaseSummaryBinding
import errors.PaymentErrorCode
import errors.PaymentException
import java.lang.reflect.Member
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.payment.viewmodel.FlowStateViewModel
import app.payment.viewmodel.PurchasePageViewModel
import remote.PurchaseCallback
import app.BR
import com.taptap.payment.R
import tracking.Tracker

/**
 * The activity-scoped FlowStateViewModel is bound to the layout as handler and this fragment's
 * PurchasePageViewModel as viewModel. Both are fetched again by class wherever needed instead of
 * being kept in fields.
 */
class PurchasePage : BindingFragment<BaseSummaryBinding>(
    R.layout.page_purchase,
    ActivityViewModelDelegate(BR.handler, FlowStateViewModel::class),
    ViewModelDelegate(BR.viewModel, PurchasePageViewModel::class)),
    MenuProvider {

    private val args: PurchasePageArgs by navArgs()

    /**
     * This is null when the arguments carry no callback binder, so every report to the caller uses
     * a safe call.
     */
    private var callback: PurchaseCallback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The menu provider added next is tied to the view lifecycle and only applies while the
        // view is at least RESUMED.
        super.onViewCreated(view, savedInstanceState)
        (requireHost() as MenuHost).addMenuProvider(
            this, viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )

        // The caller's binder travels in the same arguments bundle as the navigation args.
        // asInterface yields null when it is absent.
        callback = PurchaseCallback.Stub.asInterface(arguments?.getBinder("callback"))

        Log.d(TAG, "onViewCreated: ${args.product} ${args.quantity} ${args.extra}")

        val flowState = getViewModel(FlowStateViewModel::class)
        val viewModel = getViewModel(PurchasePageViewModel::class)
        viewModel.productCode = args.product
        viewModel.quantity = args.quantity
        // A missing extra becomes an empty region code here. The raw, nullable extra is what each
        // callback hands back to the caller.
        viewModel.regionCode = args.extra ?: ""

        // While busy, the list stops taking clicks. The progress drawable only animates when it is
        // an AnimatedVectorDrawable.
        viewModel.busy.observe(viewLifecycleOwner) { busy ->
            val drawable = binding.root.findViewById<AppCompatImageView>(R.id.progress)?.drawable
            if (drawable != null && drawable is AnimatedVectorDrawable) {
                if (busy) drawable.start() else drawable.stop()
            }
            binding.recyclerView.isClickable = !busy
        }


        // Setting the value back to null runs this observer again, so null is skipped. The reset
        // keeps a finished order from being delivered again when a recreated view observes anew.
        viewModel.orderResult.observe(viewLifecycleOwner) { it ?: return@observe
            finishWithResult(it)
            viewModel.orderResult.value = null
        }
        // This uses the same consume-once pattern as orderResult, so a recreated view does not
        // show a stale error.
        viewModel.error.observe(viewLifecycleOwner) { it ?: return@observe
            handleError(it)
            viewModel.error.value = null // reset error
        }

        // Handle back press (system back key)
        val onBackPressed = object : (OnBackPressedCallback) -> Unit {
            // Looked up by name for the tracking event
            fun a(backCallback: OnBackPressedCallback) {
                // The tracker receives this very function, looked up by name, as the tracked
                // member, with the back callback as its only argument.
                val method = javaClass.getDeclaredMethod("a", OnBackPressedCallback::class.java)
                val trackArgs = HashMap<String, Any?>()
                trackArgs["name"] = "back(key)"
                trackArgs["action"] = "click"
                trackArgs["extra"] = HashMap<String, Any?>()
                Tracker.track(method, trackArgs, this, arrayOf<Any?>(backCallback))
                // While a payment is busy, cancelPayment returns at once, so the back press is
                // swallowed and does nothing.
                cancelPayment()
            }

            override fun invoke(backCallback: OnBackPressedCallback) = a(backCallback)
        }
        // Because it is registered against the view lifecycle, this callback takes every back
        // press while the view exists. Back therefore never pops the navigation stack from this
        // page.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressed = onBackPressed)

        // The page is rejected only when there is neither a product code nor order info. The
        // observers and back handler are already registered, but no list, button or checkout is
        // set up.
        if (viewModel.productCode.isNullOrEmpty() && viewModel.orderInfo == null) {
            // 参数错误
            finishWithError( ITapPayment.Error.Code.ILLEGAL_ARGUMENT,
                "Illegal argument \$product: ${args.product}"
            )
            return
        }

        // init payment channels UI
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val adapter = PaymentMethodAdapter()
        binding.recyclerView.adapter = adapter
        // The listener only writes selectedIndex. The adapter shows a selection once it comes back
        // through the observer below.
        adapter.setListener(onPaymentMethodSelected(viewModel, this))
        viewModel.paymentMethods.observe(viewLifecycleOwner) { adapter.items = it }
        viewModel.selectedIndex.observe(viewLifecycleOwner) { adapter.selectedIndex = it }

        // The region row opens the region page while the region can be changed.
        binding.availableLabel.setOnClickListener {
            // The current summary name is handed to the region page, or null before any summary
            // has loaded.
            findNavController().navigate(R.id.action_purchasePage_to_regionPage, RegionPageArgs(viewModel.summary.value?.name).toBundle())
        }

        binding.payButton.setOnClickListener(onPayClick(viewModel, this))

        // Checkout runs on the IO dispatcher through the activity-scoped flow state. The flow
        // switches to Dispatchers.Main for its own direct LiveData writes and uses postValue in
        // its catch.
        flowState.launch(context = Dispatchers.IO) {
            runPurchaseFlow(viewModel, this@PurchasePage)
        }

        // The header image closes the page through the same path as cancelPayment, under its own
        // tracking name.
        binding.headerImage.setOnClickListener(onCloseClick(viewModel, this))
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // The close item builds a tracked listener and calls it at once with the item's action
            // view, which may be null. Returning true marks the item handled, and other ids fall
            // through as false.
            R.id.close -> {
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // This is the listener's own onClick, so the tracker records the anonymous
                        // listener as the clicked member.
                        val method = javaClass.getDeclaredMethod("onClick", View::class.java)
                        val trackArgs = HashMap<String, Any?>()
                        trackArgs["name"] = "(toolbar)::(menu)::close(button)"
                        trackArgs["action"] = "click"
                        trackArgs["extra"] = HashMap<String, Any?>()
                        Tracker.track(method, trackArgs, this, arrayOf<Any?>(view))
                        cancelPayment()
                    }
                }.onClick(menuItem.actionView)
                true
            }

            else -> false
        }
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_purchase, menu)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Register payment methods
        val viewModel = getViewModel(PurchasePageViewModel::class)

        // The manager lives on the view model and is built only once. A fragment attached again,
        // for example after recreation, reuses the same registered payments.
        if (viewModel.paymentManager == null) {
            viewModel.paymentManager = PaymentManager()
            viewModel.paymentManager!!.register(StripePayment.NewPayment())
            viewModel.paymentManager!!.register(StripePayment.CardPayment())
            viewModel.paymentManager!!.register(BraintreePayment())
            viewModel.paymentManager!!.register(AlipayPayment())
        }

        // The attach calls run on every onAttach, binding each payment to the current fragment
        // instance and to the view model's scope. getPayment looks each one up by the class it was
        // registered with.
        viewModel.paymentManager!!.getPayment(AlipayPayment::class).attach(this, viewModel.viewModelScope)
        viewModel.paymentManager!!.getPayment(StripePayment.NewPayment::class).attach(this, viewModel.viewModelScope)
        viewModel.paymentManager!!.getPayment(StripePayment.CardPayment::class).attach(this, viewModel.viewModelScope)
        viewModel.paymentManager!!.getPayment(BraintreePayment::class).attach(this, viewModel.viewModelScope)
    }

    // Checks the product out (again when the page returns from the region page) and lists its payment methods.
    private suspend fun runPurchaseFlow(viewModel: PurchasePageViewModel, fragment: PurchasePage) {
        // Any failure in checkout or row building ends in the catch below.
        try {
            val productCode = viewModel.productCode!!
            // The first run (no channels yet) checks out with the quantity on the IO thread. A
            // later run, such as after the region page, calls the one-argument checkout on the
            // main thread.
            val channels = if (viewModel.channels.isEmpty()) {
                viewModel.checkout(productCode, viewModel.quantity)
            } else withContext(Dispatchers.Main) {
                // On the main thread, so the summary never binds the new channels with a selection past them: such a
                // selection is cleared (no fee until the user picks a row).
                viewModel.checkout(productCode).also {
                    // For example, with row 3 selected and a new list of 2 channels, 3 >= 2 clears
                    // the selection. A null selection counts as 0, so it stays null.
                    if ((viewModel.selectedIndex.value ?: 0) >= it.size) viewModel.selectedIndex.value = null
                }
            }
            // The fragment is passed explicitly because this runs inside the flow state's
            // coroutine block.
            fragment.preparePaymentMethods(channels)
        } catch (e: Throwable) {
            // Shown by the error observer; the flow state shows the failure.
            viewModel.error.postValue(e)
            // postValue is used because this catch can run on the IO thread, where setting the
            // value directly is not allowed.
            throw e
        }
    }

    private fun onPaymentMethodSelected(viewModel: PurchasePageViewModel, fragment: PurchasePage) = object : PaymentMethodAdapter.Listener {
        override fun onSelect(adapter: PaymentMethodAdapter, view: View, item: PaymentModels.PaymentMethodItem, selected: Boolean) {
            val method = javaClass.getDeclaredMethod("onSelect", PaymentMethodAdapter::class.java, View::class.java,
                PaymentModels.PaymentMethodItem::class.java, Boolean::class.java)
            val trackArgs = HashMap<String, Any?>()
            trackArgs["name"] = "purchase(page)::paymentMethods(list)"
            trackArgs["action"] = "click"
            trackArgs["extra"] = HashMap<String, Any?>()
            val args = arrayOf<Any?>(adapter, view, item, selected)
            // trackChannelSelect fills the extra map that Tracker.track then sends, so the two
            // calls must stay in this order.
            trackChannelSelect(method, trackArgs, this, args)
            Tracker.track(method, trackArgs, this, args)
            // The item's index is its position in viewModel.channels, as set by
            // preparePaymentMethods. A deselect clears the selection to null.
            viewModel.selectedIndex.value = if (selected) item.index else null
        }
    }

    private fun onPayClick(viewModel: PurchasePageViewModel, fragment: PurchasePage) = object : View.OnClickListener {
        override fun onClick(view: View?) {
            val method = javaClass.getDeclaredMethod("onClick", View::class.java)
            val trackArgs = HashMap<String, Any?>()
            trackArgs["name"] = "purchase(page)::pay(button)"
            trackArgs["action"] = "click"
            trackArgs["extra"] = HashMap<String, Any?>()
            val args = arrayOf<Any?>(view)
            // Both helpers write into the same extra map before Tracker.track sends it.
            // trackSelectedChannel adds nothing when no row is selected.
            trackFullPurchase(method, trackArgs, this, args)
            trackSelectedChannel(method, trackArgs, this, args)
            Tracker.track(method, trackArgs, this, args)
            viewModel.pay()
        }
    }

    private fun onCloseClick(viewModel: PurchasePageViewModel, fragment: PurchasePage) = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // A close while paying is ignored, so it is not tracked either.
            if (viewModel.busy.value != true) {
                val method = javaClass.getDeclaredMethod("onClick", View::class.java)
                val trackArgs = HashMap<String, Any?>()
                trackArgs["name"] = "purchase(page)::close(button)"
                trackArgs["action"] = "click"
                trackArgs["extra"] = HashMap<String, Any?>()
                trackItemAndQuantity(method, trackArgs, this, arrayOf<Any?>(view))
                Tracker.track(method, trackArgs, this, arrayOf<Any?>(view))
            }
            // This is called even while busy. The busy check inside cancelPayment then turns the
            // tap into a no-op.
            fragment.cancelPayment()
        }
    }

    // Cancel payment, close the page
    private fun cancelPayment() {
        // Closing is refused while a payment is in progress, so the caller is never told of a
        // cancel during one.
        if (getViewModel(PurchasePageViewModel::class).busy.value == true) return
        // The caller hears onCancel with the original extra before the activity finishes.
        callback?.onCancel(args.extra)
        requireActivity().finish()
    }

    private fun handleError(error: Throwable) {
        Log.e(TAG, "handle: $error", error)
        // Any throwable that is not a PaymentException, such as an IO failure, is handled as a
        // network error.
        showErrorMessage(if (error is PaymentException) error.code else PaymentErrorCode.NETWORK_ERROR, error.message)
    }

    private fun finishWithResult(order: OrderBase) {
        // Only the order id and the original extra go back to the caller.
        callback?.onFinish(order.id, args.extra)
        requireActivity().finish()
    }

    private fun finishWithError(code: ITapPayment.Error.Code, message: String?) {
        callback?.onError(ITapPayment.Error(code, message), args.extra)
        requireActivity().finish()
    }

    /**
     * Builds one row per channel and keeps each channel's array index, so rows, selectedIndex and
     * viewModel.channels stay aligned.
     */
    private suspend fun preparePaymentMethods(channels: Array<PaymentChannel>) {
        val payments = mutableListOf<PaymentModels.PaymentMethodItem>()
        val imageLoader = requireContext().imageLoader
        val viewModel = getViewModel(PurchasePageViewModel::class)
        // Icon loads suspend one after another, so rows are built strictly in channel order.
        channels.forEachIndexed { index, payment ->
            if (payment.lastUsed == true) {
                // markLastUsed runs on the main thread for every channel flagged lastUsed, not
                // just the first.
                withContext(Dispatchers.Main) {
                    viewModel.markLastUsed(index)
                }
            }

            // For example, types stripe, stripe_card and alipay_cn give a new-card entry row, a
            // saved-card row with no label, and a loaded-icon row labelled with the alipay_cn
            // string. Any other type gets a loaded icon and no label.
            val item = when (payment.type) {
                "stripe" -> {
                    PaymentModels.CardEntryState(index,
                        AppCompatResources.getDrawable(requireContext(), R.drawable.ic_payment_new_card)!!,
                        getString(R.string.page_purchase_payment_methods_use_new_card),
                        payment)
                }

                "stripe_card" -> {
                    PaymentModels.PaymentMethodItem(index,
                        AppCompatResources.getDrawable(requireContext(), R.drawable.ic_payment_card)!!,
                        payment)
                }

                else -> {
                    // The placeholder doubles as the error image, so a failed load still produces
                    // a drawable for the non-null assertion below.
                    val request = ImageRequest.Builder(requireContext())
                        .data(payment.icon)
                        .placeholder(R.drawable.ic_payment_placeholder)
                        .error(R.drawable.ic_payment_placeholder)
                        .build()
                    val result = imageLoader.execute(request)
                    PaymentModels.PaymentMethodItem(
                        index,
                        result.drawable!!,
                        if (payment.type == "alipay_cn") getString(R.string.page_purchase_payment_methods_alipay_cn) else null,
                        payment)
                }
            }
            payments.add(item)
        }
        // Rows are bound on the main thread only after all of them are built.
        withContext(Dispatchers.Main) {
            viewModel.bindPaymentMethods(payments)
        }
    }

    /**
     * Known codes map to a toast text. PAYMENT_FAILED prefers the message when it is non-empty.
     */
    private fun showErrorMessage(code: PaymentErrorCode, message: String?) {
        val string = when (code) {
            PaymentErrorCode.NETWORK_ERROR -> getString(R.string.page_purchase_on_network_error)
            PaymentErrorCode.INTERNAL_SERVER_ERROR -> getString(R.string.page_purchase_on_internal_server_error)
            PaymentErrorCode.TOO_MANY_REQUEST -> getString(R.string.page_purchase_on_too_many_request)
            PaymentErrorCode.TIME_NOT_SYNC -> getString(R.string.page_purchase_on_time_not_sync)
            PaymentErrorCode.SANDBOX_NOT_SUPPORT -> getString(R.string.page_purchase_on_sandbox_not_support)
            PaymentErrorCode.PAYMENT_FAILED -> {
                val s = getString(R.string.page_purchase_on_payment_failed)
                if (message.isNullOrEmpty()) s else message
            }
            PaymentErrorCode.PAYMENT_CANCEL -> {
                getString(R.string.page_purchase_on_payment_canceled)
            }

            else -> {
                // Any other code is reported to the caller with the code's errorCode, and the
                // activity closes. The empty string then suppresses the toast.
                callback?.onError(ITapPayment.Error(code.errorCode, message), args.extra)
                requireActivity().finish()
                ""
            }
        }

        // The context is read once and checked, because the page may already be detached, for
        // example after the finish above.
        val ctx = context
        if (ctx != null && string.isNotEmpty()) {
            Toast.makeText(ctx, string, Toast.LENGTH_LONG).show()
        }
    }

    // Fill the "extra" map of tracking events, reading the view model captured by the tracked listener.
    companion object {
        @JvmStatic
        fun trackItemAndQuantity(member: Member, trackArgs: Map<String, Any?>, target: Any?, args: Array<Any?>) {
            // Reads the view model that the tracked listener captured, through its $viewModel
            // field. The target must therefore be one of this page's listeners that uses
            // viewModel.
            val viewModel = target!!::class.java.getDeclaredField("\$viewModel").apply { isAccessible = true }.get(target) as PurchasePageViewModel
            val extra = trackArgs["extra"] as MutableMap<String, Any?>
            // This throws when productCode is null.
            extra["item"] = viewModel.productCode!!
            extra["quantity"] = viewModel.quantity
        }

        @JvmStatic
        fun trackFullPurchase(member: Member, trackArgs: Map<String, Any?>, target: Any?, args: Array<Any?>) {
            val viewModel = target!!::class.java.getDeclaredField("\$viewModel").apply { isAccessible = true }.get(target) as PurchasePageViewModel
            val extra = trackArgs["extra"] as MutableMap<String, Any?>
            extra["item"] = viewModel.productCode!!
            extra["quantity"] = viewModel.quantity
            // Keys take view-model values as written: tax gets total, region gets summary,
            // regionEditable gets available, and currency gets description.
            extra["name"] = viewModel.productName.value
            extra["amount"] = viewModel.price.value
            extra["tax"] = viewModel.total.value
            extra["region"] = viewModel.summary.value
            extra["regionEditable"] = viewModel.available.value
            extra["currency"] = viewModel.description.value
            extra["paying"] = viewModel.busy.value
            extra["channels"] = viewModel.channels
        }

        @JvmStatic
        fun trackSelectedChannel(member: Member, trackArgs: Map<String, Any?>, target: Any?, args: Array<Any?>) {
            val viewModel = target!!::class.java.getDeclaredField("\$viewModel").apply { isAccessible = true }.get(target) as PurchasePageViewModel
            // With no row selected, neither order nor channel is added.
            val pos = viewModel.selectedIndex.value ?: return
            val channel = viewModel.channels[pos]
            val extra = trackArgs["extra"] as MutableMap<String, Any?>
            extra["order"] = viewModel.orderInfo?.orderInfo
            extra["channel"] = mapOf("name" to channel.name, "type" to channel.type)
        }

        @JvmStatic
        fun trackError(member: Member, trackArgs: Map<String, Any?>, target: Any?, args: Array<Any?>) {
            val extra = trackArgs["extra"] as MutableMap<String, Any?>
            // Expects the args as a nullable order, then a channel, then an optional third value
            // that is stored as its toString.
            extra["order"] = (args[0] as OrderBase?)?.orderInfo
            val method = args[1] as PaymentChannel
            extra["channel"] = mapOf("name" to method.name, "type" to method.type)
            if (args.size>2) {
                extra["error"] = args[2].toString()
            }
        }

        @JvmStatic
        fun trackChannelSelect(member: Member, trackArgs: Map<String, Any?>, target: Any?, args: Array<Any?>) {
            val viewModel = target!!::class.java.getDeclaredField("\$viewModel").apply { isAccessible = true }.get(target) as PurchasePageViewModel
            val channels = viewModel.channels
            // The third argument is the selected row, whose index picks the channel. The fourth,
            // the selected flag, is stored unchanged.
            val viewHolder = args[2] as PaymentModels.PaymentMethodItem
            val channel = channels[viewHolder.index]
            val extra = trackArgs["extra"] as MutableMap<String, Any?>
            extra["selected"] = args[3]
            extra["channel"] = mapOf("name" to channel.name, "type" to channel.type, "user" to channel.user)
        }
    }
}
