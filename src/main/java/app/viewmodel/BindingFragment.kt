/*
 * Fragment base that inflates its data-binding layout in onCreateView and binds each registered
 * delegate, with activity-scoped delegates taking the activity's store.
 */
package app.viewmodel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

open class BindingFragment<VDB : ViewDataBinding>(@LayoutRes private var layoutId: Int, vararg viewModelArguments: ViewModelDelegate<*>) : BaseFragment(), ViewModelHost {

    private val registry = ViewModelRegistry(*viewModelArguments)
    override val viewModelRegistry: ViewModelRegistry get() = registry

    protected lateinit var binding: VDB

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        // Uses the view lifecycle rather than the fragment's, so layout observation is tied to the
        // view, which can be destroyed while the fragment lives on.
        binding.lifecycleOwner = viewLifecycleOwner
        bindFragment(binding)

        return binding.root
    }
}
