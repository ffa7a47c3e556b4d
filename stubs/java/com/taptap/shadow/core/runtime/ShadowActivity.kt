// Stand-in for the plug-in runtime (not served): ShadowActivity, the activity type of plug-in code
// (AlipayPayment holds one). In a container the runtime's transform maps the plug-in's activities onto it;
// outside one they stay the FragmentActivity they are written as, so here it is that type.
package com.taptap.shadow.core.runtime

typealias ShadowActivity = androidx.fragment.app.FragmentActivity
