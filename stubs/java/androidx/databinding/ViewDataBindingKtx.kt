// Stand-in for the data binding runtime's Kotlin part (androidx.databinding:databinding-ktx, not served):
// a Flow field of a binding is collected in its lifecycle owner's lifecycleScope while the owner is at
// least STARTED, and each value is reported to onFieldChange with field id 0 (BR._all).
package androidx.databinding

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

object ViewDataBindingKtx {

    @JvmStatic
    fun updateStateFlowRegistration(viewDataBinding: ViewDataBinding, localFieldId: Int, observable: Flow<*>?): Boolean =
        viewDataBinding.updateRegistration(localFieldId, observable) {
            object : ViewDataBinding.Registration {
                private var job: Job? = null

                override fun start(owner: LifecycleOwner) {
                    job = owner.lifecycleScope.launch {
                        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            observable!!.collect { viewDataBinding.handleFieldChange(localFieldId, observable, 0) }
                        }
                    }
                }

                override fun stop() {
                    job?.cancel()
                }
            }
        }
}
