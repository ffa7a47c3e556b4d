// Stand-in for the plug-in runtime (not served): UriConverter, which in a plug-in container rewrites the
// plug-in's content URIs to the container's. Outside a container, as here, a URI stays as it is.
package com.taptap.shadow.core.runtime

import android.net.Uri

object UriConverter {
    @JvmStatic
    fun parse(uriString: String): Uri = Uri.parse(uriString)

    @JvmStatic
    fun build(builder: Uri.Builder): Uri = builder.build()
}
