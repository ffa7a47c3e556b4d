/*
 * Loads PluginManifest and checks its entries for the payment SDK's five activities. Each must
 * name a real Activity subclass whose theme is a `style` resource. Its theme and label resource
 * ids must also equal what the package manager reports from the app's manifest. The test also
 * checks that the manifest's application class is the running application's class.
 */
package com.taptap.shadow.core.manifest_parser

import android.app.Activity
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PluginManifestTest {
    @Test
    fun ownActivitiesLoadAndTheirThemesAndLabelsResolve() {
        val app = RuntimeEnvironment.getApplication()
        val manifest = PluginManifest()
        val own = listOf("activity.PaymentActivity", "payments.StripeActivity", "payments.BraintreeActivity", "payments.BraintreeWebActivity", "payments.AlipayActivity")
            .map { "com.taptap.payment.sdk.$it" }
        // Filtering lets the manifest list other activities too, while the sorted comparison
        // catches any missing or repeated one.
        val activities = manifest.activities.filter { it.className in own }
        assertEquals(own.sorted(), activities.map { it.className }.sorted())
        for (info in activities) {
            assertTrue(Activity::class.java.isAssignableFrom(Class.forName(info.className)))
            assertEquals("style", app.resources.getResourceTypeName(info.theme))
            // as the app's manifest declares it
            val declared = app.packageManager.getActivityInfo(ComponentName(app, info.className), 0)
            // The class name labels the assertion, so a mismatch names the activity.
            assertEquals(info.className, listOf(declared.theme, declared.labelRes), listOf(info.theme, info.labelRes))
        }
        assertEquals(manifest.applicationClassName, app.javaClass.name)
    }
}
