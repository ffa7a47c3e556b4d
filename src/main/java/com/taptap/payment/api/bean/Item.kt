/*
 * Public item record for the host; Channel.toItem gives it a price already scaled to major units.
 */
package com.taptap.payment.api.bean

import java.math.BigDecimal

data class Item(val id: String, val name: String, val price: BigDecimal, val currency: String)
