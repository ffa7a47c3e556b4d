/*
 * Carries the region page's optional "region" argument to and from a Bundle.
 */
package com.taptap.payment.sdk.page

import android.os.Bundle
import androidx.navigation.NavArgs

public data class RegionPageArgs(
  public val region: String? = null,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("region", this.region)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): RegionPageArgs {
      bundle.setClassLoader(RegionPageArgs::class.java.classLoader)
      // A missing key and a stored null both yield null.
      val __region : String? = if (bundle.containsKey("region")) bundle.getString("region") else null
      return RegionPageArgs(__region)
    }
  }
}
