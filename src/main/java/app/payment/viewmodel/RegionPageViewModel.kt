/*
 * Loads the regions from PaymentNet and sorts them by name for the region page, then sends the
 * chosen region's id back to the server.
 */
package app.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.payment.bean.Region
import payment.PaymentNet

class RegionPageViewModel : ViewModel() {
    val selectedRegion = MutableLiveData("")
    var regions: MutableList<Region> = mutableListOf()
        private set


    suspend fun fetchRegions(): List<Region> {
        val response = PaymentNet.RegionsApi.list()
        regions = response.regions.toMutableList()
        // A list of zero or one regions is left as it is.
        if (regions.size > 1) regions.sortWith(RegionComparator())
        return regions
    }

    suspend fun selectRegion(region: Region) {
        // Only the server is updated here, not selectedRegion. A null id throws.
        PaymentNet.RegionsApi.update(region.id!!)
    }
}
