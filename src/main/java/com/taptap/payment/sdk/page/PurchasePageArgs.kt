/*
 * Carries the purchase page's navigation arguments to and from a Bundle under the keys "product",
 * "quantity" and "extra".
 */
package com.taptap.payment.sdk.page

import android.os.Bundle
import androidx.navigation.NavArgs

public data class PurchasePageArgs(
  public val product: String? = null,
  public val quantity: Int = 1,
  public val extra: String? = null,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("product", this.product)
    result.putInt("quantity", this.quantity)
    result.putString("extra", this.extra)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): PurchasePageArgs {
      // Setting this class's loader before reading lets the bundle unparcel with the plug-in's own
      // classes.
      bundle.setClassLoader(PurchasePageArgs::class.java.classLoader)
      val __product : String? = if (bundle.containsKey("product")) bundle.getString("product") else null
      // A missing "quantity" falls back to 1, matching the constructor default. A missing string
      // key gives null.
      val __quantity : Int = if (bundle.containsKey("quantity")) bundle.getInt("quantity") else 1
      val __extra : String? = if (bundle.containsKey("extra")) bundle.getString("extra") else null
      return PurchasePageArgs(__product, __quantity, __extra)
    }
  }
}
