/*
 * Tests the region page that opens from the purchase page's region row. openRegionPage starts
 * PaymentActivity for coins_100, waits for the region row to show United States, taps it and waits
 * for the full region list. The helpers reach the page's three RecyclerViews by their child index
 * in coordinatorLayout, so they depend on that layout order. One test searches, picks a region and
 * checks the purchase page; the other makes the region update fail and checks the page that stays
 * open and the recorded events.
 */
package com.taptap.payment.sdk.page

import adapter.IndexAdapter
import adapter.RegionListAdapter
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import app.models.HeaderModels
import com.taptap.payment.R
import com.taptap.payment.sdk.activity.PaymentActivity
import com.taptap.payment.sdk.payments.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testing.TestHost
import tracking.Tracker

@RunWith(RobolectricTestRunner::class)
class RegionPageTest {
    @get:Rule
    val host = TestHost()
    /**
     * Set by openRegionPage, which every test must call before any helper.
     */
    private lateinit var activity: PaymentActivity

    /**
     * Gives null when the view is absent, so that until can keep polling.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()
    /**
     * The id of the current navigation destination, used to tell regionPage from purchasePage.
     */
    private fun page() = Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id
    // the region page's lists: 0 all regions, 1 letter index, 2 search results
    private fun list(i: Int) = activity.findViewById<ViewGroup>(R.id.coordinatorLayout)!!.getChildAt(i) as RecyclerView
    /**
     * TitleItems are letter headers and SubtitleItems are region names, flattened into one list of
     * strings; any other item type throws a ClassCastException.
     */
    private fun rows(i: Int) = (list(i).adapter as RegionListAdapter).items.map { (it as? HeaderModels.TitleItem)?.title ?: (it as HeaderModels.SubtitleItem).subtitle }
    /**
     * Waits until the row at position has a view holder before tapping it.
     */
    private fun click(i: Int, position: Int) = until { list(i).findViewHolderForAdapterPosition(position) }.itemView.performClick()
    private fun search(text: String, results: Int) {
        activity.findViewById<EditText>(R.id.searchInput)!!.setText(text)
        // Waits until the results list holds exactly results items, not just some.
        until { list(2).adapter!!.itemCount.takeIf { it == results } }
    }

    /** The purchase page of coins_100 (the user's region: United States), its region row tapped, the regions loaded. */
    private fun openRegionPage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java).putExtra("product", "coins_100")
        activity = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        // Waiting for United States means the checkout has loaded before the row is tapped.
        until { activity.findViewById<View>(R.id.availableLabel)?.takeIf { it.isShown && text(R.id.regionText) == "United States" } }.performClick()
        until { activity.findViewById<View>(R.id.coordinatorLayout)?.let { list(0).adapter!!.itemCount.takeIf { it > 0 } } }
    }

    @Test
    fun regionPickedFromTheSearchShowsOnThePurchasePage() {
        openRegionPage()
        assertEquals(
            listOf("A", "Austria", "B", "Belgium", "C", "China", "G", "Germany", "J", "Japan", "U", "United States", "Å", "Åland Islands"),
            rows(0)
        )
        // The letter index holds the same headers as the list, in the same order.
        assertEquals("ABCGJUÅ", (list(1).adapter as IndexAdapter).items.joinToString("") { it.text })
        assertEquals("United States", until { text(R.id.region_text) })

        // "AN" matches by substring regardless of case: GermANy, JapAN and ÅlANd Islands, and no
        // other region.
        search("AN", 3)
        assertEquals(listOf("Germany", "Japan", "Åland Islands"), rows(2))
        // The results list takes the place of the full list on screen.
        until { list(2).takeIf { it.isShown && !list(0).isShown } }
        click(2, 1) // Japan: result 1, region 4
        assertEquals("Japan", until { text(R.id.regionText)?.takeIf { it != "United States" } })
        // The tax is recomputed for Japan.
        assertEquals("+Tax 0.20", text(R.id.discountText))
    }

    @Test
    fun regionEventsAreRecordedAndAFailedUpdateStaysUntilBack() {
        // Each record is formatted as its name, action and extra.
        fun events() = Tracker.executor.submit {}.get().let {
            Tracker.database.openHelper.readableDatabase.query("SELECT data FROM Record ORDER BY id").use { c ->
                generateSequence { if (c.moveToNext()) JSONObject(String(c.getBlob(0))) else null }
                    .map { "${it["name"]} ${it["action"]} ${it["extra"]}" }.toList()
            }
        }
        // Clearing the tables leaves only this test's records.
        Tracker.executor.submit { Tracker.database.clearAllTables() }.get()
        openRegionPage()
        search("bel", 1)
        host.server.failNext("regions/update", 500, "server_error", "INTERNAL_SERVER_ERROR")
        // Taps Belgium, the only result, while the next regions/update is set to fail.
        click(2, 0)
        assertEquals(activity.getString(R.string.page_region_on_update_failed), until { ShadowToast.getTextOfLatestToast() })
        // After the failed update the navigation stays on the region page.
        assertEquals(R.id.regionPage, page())

        activity.onBackPressedDispatcher.onBackPressed()
        // Back returns to the purchase page with the region still United States.
        until { text(R.id.regionText)?.takeIf { it == "United States" } }
        assertEquals(R.id.purchasePage, page())
        // Only region and back events are compared; the tap on Belgium is recorded even though its
        // update failed.
        assertEquals(
            listOf(
                "region(page) load {}", "region(page) view {}", "region(page)::regionSearch(editText) input {\"text\":\"bel\"}",
                "region(page)::regionList(list) click {\"region\":{\"id\":\"BE\",\"name\":\"Belgium\"}}", "back(key) click {}"
            ),
            events().filter { it.startsWith("region") || it.startsWith("back") }
        )
    }
}
