// Stand-in for the plug-in runtime (not served): the PluginManifest interface that the plug-in's
// com.taptap.shadow.core.manifest_parser.PluginManifest implements and the host reads: the application
// and its activities, services, receivers and providers.
package com.taptap.shadow.core.runtime

import android.os.Bundle

interface PluginManifest {
    val applicationPackageName: String
    val applicationClassName: String
    val applicationTheme: Int
    val appComponentFactory: String
    val activities: Array<ActivityInfo>
    val services: Array<ServiceInfo>
    val receivers: Array<ReceiverInfo>
    val providers: Array<ProviderInfo>

    class ActivityInfo(
        val className: String,
        val theme: Int,
        val labelRes: Int,
        val metaData: Bundle?,
        val configChanges: Int,
        val softInputMode: Int
    )

    class ServiceInfo(val className: String)

    class ReceiverInfo(val className: String, val actions: Array<String>?)

    class ProviderInfo(val className: String, val authority: String, val grantUriPermissions: Boolean)
}
