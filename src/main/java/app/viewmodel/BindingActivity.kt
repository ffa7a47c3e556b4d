/*
 * Activity base that sets its data-binding layout as the content view, then binds every delegate
 * in its registry to that binding.
 */
package app.viewmodel

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

open class BindingActivity<VDB : ViewDataBinding>(@LayoutRes private var layoutId: Int, vararg viewModelArguments: ViewModelDelegate<*>) : BaseActivity(), ViewModelHost {

    private val registry = ViewModelRegistry(*viewModelArguments)
    override val viewModelRegistry: ViewModelRegistry get() = registry

    protected lateinit var binding: VDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, layoutId)
        // Set before binding view models so that LiveData expressions in the layout are observed
        // with this activity's lifecycle.
        binding.lifecycleOwner = this
        bindHost(binding)
    }
}
