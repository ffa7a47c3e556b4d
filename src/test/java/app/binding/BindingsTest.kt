/*
 * Robolectric tests that inflate data-binding layouts, check which generated binding class each
 * layout produces, and check that the views follow their bound view models. inflate binds each
 * variable and executes the bindings at once. idle drains the main looper so that LiveData and
 * StateFlow changes reach the views before each assertion. The first test runs once in portrait
 * and once in landscape, rebuilding the activity after changing qualifiers, because each layout
 * resolves to a different generated class per orientation.
 */
package app.binding

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.BR
import app.models.HeaderModels
import app.models.PaymentModels
import app.payment.bean.PaymentChannel
import app.payment.model.TextModels
import app.payment.viewmodel.FlowStateViewModel
import app.payment.viewmodel.LiveStateViewModel
import app.payment.viewmodel.PurchasePageViewModel
import app.payment.viewmodel.RegionPageViewModel
import com.taptap.payment.R
import java.math.BigDecimal
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import web.LoadStateViewModel

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        activity = newActivity()
    }

    private fun newActivity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Makes the activity the lifecycle owner so bound LiveData and StateFlow values are observed,
     * then applies each (BR id, value) pair. executePendingBindings shows the first values without
     * idling.
     */
    private fun <T : ViewDataBinding> inflate(layout: Int, vararg variables: Pair<Int, Any>): T =
        DataBindingUtil.inflate<T>(activity.layoutInflater, layout, null, false).apply {
            lifecycleOwner = activity
            variables.forEach { (id, value) -> setVariable(id, value) }
            executePendingBindings()
        }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives one Boolean per view in argument order, true only for VISIBLE, so INVISIBLE and GONE
     * both count as hidden.
     */
    private fun visible(vararg views: View) = views.map { it.visibility == View.VISIBLE }

    /**
     * Decodes a PayPal channel through the project's channel module, which resolves the "type"
     * discriminator; fee is spliced in as a raw JSON number.
     */
    private fun channel(name: String, fee: String, lastUsed: Boolean) = Json { serializersModule = PaymentChannel.module }
        .decodeFromString<PaymentChannel>("""{"type":"paypal","name":"$name","fee":$fee,"currency":"USD","last_used":$lastUsed}""")

    @Test
    fun statusBindingsFollowTheLoadStateInBothOrientations() {
        for (land in listOf(false, true)) {
            // Qualifiers take effect in newly built activities, so the activity is rebuilt before
            // the landscape pass.
            if (land) RuntimeEnvironment.setQualifiers("+land").also { activity = newActivity() }
            val flowModel = FlowStateViewModel()
            val liveModel = LiveStateViewModel()
            val webModel = LoadStateViewModel()
            val flow = DataBindingUtil.setContentView<FlowBinding>(activity, R.layout.activity_payment).apply {
                lifecycleOwner = activity
                setVariable(BR.viewModel, flowModel)
            }
            val result = inflate<LiveDataBinding>(R.layout.activity_result, BR.viewModel to liveModel)
            val web = inflate<BaseBinding>(R.layout.activity_web, BR.viewModel to webModel)
            // Each layout must resolve to its landscape generated class in the second pass, which
            // shows the land resource variants are picked.
            assertEquals(
                if (land) listOf(FragmentStatusBindingLand::class, ResultStatusBindingLand::class, WebStatusBindingLand::class)
                else listOf(FragmentStatusBinding::class, ResultStatusBinding::class, WebStatusBinding::class),
                listOf(flow::class, result::class, web::class)
            )
            assertEquals(R.id.toolbar, flow.toolbar!!.toolbar.id)
            // loading, content, error of each
            fun shown() = listOf(
                visible(flow.loadingLayout, flow.contentView, flow.errorView),
                visible(result.loadingLayout, result.contentView, result.errorView),
                visible(web.loadingIcon, web.completedText, web.errorContainer)
            ).distinct()

            idle()
            // distinct collapses the three per-screen lists into one when all screens agree, so a
            // single expected entry checks all three together.
            assertEquals(listOf(listOf(true, false, false)), shown())
            // The test expects an empty launch to leave the flow model completed, and a throwing
            // one (below) to leave it failed, matching the states set directly on the other two
            // models.
            flowModel.launch { }
            liveModel.state.value = LiveStateViewModel.LiveLoadState.COMPLETED
            webModel.state.value = LoadStateViewModel.LoadState.COMPLETED
            idle()
            assertEquals(listOf(listOf(false, true, false)), shown())
            flowModel.launch { error("offline") }
            liveModel.state.value = LiveStateViewModel.LiveLoadState.FAILED
            webModel.state.value = LoadStateViewModel.LoadState.FAILED
            idle()
            assertEquals(listOf(listOf(false, false, true)), shown())
        }
    }

    @Test
    fun purchaseSummaryShowsTheCheckoutAndEnablesPayOnceAChannelIsSelected() {
        val model = PurchasePageViewModel()
        val binding = inflate<BaseSummaryBinding>(R.layout.page_purchase, BR.viewModel to model)
        assertEquals(SummaryBinding::class, binding::class)
        // Before any channel is selected, the pay button is disabled yet still labelled Pay.
        assertEquals(listOf(false, true), listOf(binding.payButton.isEnabled, binding.payButton.text == "Pay"))

        model.productName.value = "100 Gems"
        model.description.value = "USD"
        model.price.value = BigDecimal("9.99")
        model.total.value = BigDecimal("0.80")
        // channels is private, so reflection injects a single PayPal channel with a fee of 0.21.
        PurchasePageViewModel::class.java.getDeclaredField("channels").apply { isAccessible = true }
            .set(model, arrayOf(channel("PayPal", "0.21", false)))
        model.selectedIndex.value = 0
        idle()
        with(binding) {
            // The price takes the currency prefix, total shows as tax, and the sum is 9.99 + 0.80
            // + 0.21 fee = 11.00.
            assertEquals(
                listOf("100 Gems", "USD 9.99", "+Tax 0.80", "USD 11.00"),
                listOf(productNameText, priceText, discountText, quantityText).map { it.text.toString() }
            )
            assertEquals(true, payButton.isEnabled)
            model.busy.value = true
            idle()
            // While busy, the button is disabled with its label cleared, and the progress view's
            // parent is shown.
            assertEquals(listOf(false, ""), listOf(payButton.isEnabled, payButton.text.toString()))
            assertEquals(listOf(true), visible(root.findViewById<View>(R.id.progress)!!.parent as View))
            model.busy.value = false
            model.selectedIndex.value = 3 // past the channels: no fee
            idle()
            // Without a fee the sum is 9.99 + 0.80 = 10.79.
            assertEquals("USD 10.79", quantityText.text.toString())
            model.selectedIndex.value = 0
            model.total.value = null // no tax: the price and the fee
            idle()
            // 9.99 + 0.21 = 10.20, with the currency prefix.
            assertEquals("USD 10.20", quantityText.text.toString())
        }
    }

    @Test
    fun regionPageAndItsRowsShowTheirItems() {
        val model = RegionPageViewModel()
        val page = inflate<BaseSearchBinding>(R.layout.page_region, BR.viewModel to model)
        assertEquals(ListSearchBinding::class, page::class)
        // empty search: the full list and the letter index; else the results
        assertEquals(listOf(true, true, false), visible(page.emptyHeader, page.emptyFooter, page.resultList))
        // A non-empty selectedRegion switches to the results: the header and footer hide and the
        // list shows.
        model.selectedRegion.value = "Ja"
        idle()
        assertEquals(listOf(false, false, true), visible(page.emptyHeader, page.emptyFooter, page.resultList))

        // Each row layout is inflated alone with its item model. The class check confirms the
        // generated binding, and the text check confirms the item's label reaches its view.
        val title = inflate<TitleLabelBinding>(R.layout.item_region_title, BR.item to HeaderModels.TitleItem(0, "Japan"))
        val subtitle = inflate<SubtitleLabelBinding>(R.layout.item_region_subtitle, BR.item to HeaderModels.SubtitleItem("J"))
        val index = inflate<BaseTextBinding>(R.layout.item_index, BR.viewModel to TextModels.TextItem("K"))
        assertEquals(
            listOf(TitleBinding::class, SubtitleBinding::class, TextLabelBinding::class),
            listOf(title::class, subtitle::class, index::class)
        )
        assertEquals(listOf("Japan", "J", "K"), listOf(title.titleLabel, subtitle.subtitleLabel, index.label).map { it.text })
    }

    @Test
    fun paymentRowsShowTheirChannelAndTheCardFormOnlyInFull() {
        // A single drawable instance lets the test compare the row's icon by identity.
        val icon = ColorDrawable()
        val row = inflate<BasePaymentMethodBinding>(
            R.layout.item_payment_method,
            BR.viewModel to PaymentModels.PaymentMethodItem(0, icon, channel("PayPal", "0.30", true))
        )
        assertEquals(PaymentMethodBinding::class, row::class)
        with(row.paymentMethodContent) {
            assertEquals(PaymentSummaryBinding::class, this::class)
            assertEquals(listOf("PayPal", "Fee USD  0.30"), listOf(titleText.text, amountText.text).map { it.toString() })
            assertEquals(icon, iconImage.drawable)
        }
        // This channel was decoded with last_used true, and the test expects both the fee and the
        // hint text visible.
        assertEquals(listOf(true, true), visible(row.paymentMethodContent.amountText, row.hintText))

        val card = PaymentModels.CardEntryState(1, icon, "New card", channel("Card", "0", false))
        val cardRow = inflate<CardFormBinding>(R.layout.item_payment_card, BR.item to card)
        assertEquals(PaymentCardBinding::class, cardRow::class)
        assertEquals(listOf("New card"), listOf(cardRow.contentBinding.titleText.text.toString()))
        // Until isFullForm is set, the card row hides both its fee and the card widget.
        assertEquals(listOf(false, false), visible(cardRow.contentBinding.amountText, cardRow.cardWidget))
        // Rebinding the same item and executing the bindings pushes the changed isFullForm into
        // the views.
        card.isFullForm = true
        cardRow.setVariable(BR.item, card)
        cardRow.executePendingBindings()
        assertEquals(listOf(true), visible(cardRow.cardWidget))
    }
}
