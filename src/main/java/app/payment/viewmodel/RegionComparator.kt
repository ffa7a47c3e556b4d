/*
 * Orders regions by name, with compareValues putting null names first.
 */
package app.payment.viewmodel

import app.payment.bean.Region

class RegionComparator : Comparator<Region> {
    override fun compare(a: Region, b: Region): Int = compareValues(a.name, b.name)
}
