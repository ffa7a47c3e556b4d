/*
 * Describes one view model a screen needs: its class, the data-binding variable that receives it,
 * and optional factory and extras producers. Every path goes through createProvider, which builds
 * a ViewModelProvider over the given store and records it in provider. As a result, getViewModel,
 * providerFrom, bindTo and bindViewModel all leave provider set to the most recently built one.
 */
package app.viewmodel

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

open class ViewModelDelegate<VM : ViewModel>(
    private val variableId: Int,
    private val viewModelClass: Class<VM>,
    private val extrasProducer: (() -> CreationExtras)?,
    private val factoryProducer: (() -> ViewModelProvider.Factory)?
) {
    constructor(variableId: Int, viewModelClass: KClass<VM>, factoryProducer: (() -> ViewModelProvider.Factory)? = null) : this(variableId, viewModelClass.java, null, factoryProducer)

    /**
     * Null until the first createProvider call; afterwards it holds the provider from the latest
     * call, which fragmentViewModel and createViewModel reuse instead of building their own.
     */
    var provider: ViewModelProvider? = null
        private set

    fun getViewModelClass(): Class<VM> = viewModelClass

    /**
     * A new provider is built on each call, but ViewModelProvider.get returns the instance already
     * held in the store for this class, if there is one.
     */
    fun getViewModel(storeOwner: ViewModelStoreOwner, context: HasDefaultViewModelProviderFactory): VM = createProvider(storeOwner, context)
        .get(getViewModelClass())

    fun <T> providerFrom(context: T): ViewModelProvider where T : HasDefaultViewModelProviderFactory, T : ViewModelStoreOwner = createProvider(context, context)

    // Producers take precedence over the context's defaults; the created provider is remembered.
    fun createProvider(storeOwner: ViewModelStoreOwner, context: HasDefaultViewModelProviderFactory): ViewModelProvider {
        return ViewModelProvider(
            store = storeOwner.viewModelStore,
            factory = factoryProducer?.invoke() ?: context.defaultViewModelProviderFactory,
            defaultCreationExtras = extrasProducer?.invoke() ?: context.defaultViewModelCreationExtras
        ).also { provider = it }
    }

    fun <T> bindTo(binding: ViewDataBinding, context: T) where T : HasDefaultViewModelProviderFactory, T : ViewModelStoreOwner = bindViewModel(binding, context, context)

    fun bindViewModel(binding: ViewDataBinding, storeOwner: ViewModelStoreOwner, context: HasDefaultViewModelProviderFactory) {
        binding.setVariable(variableId, getViewModel(storeOwner, context))
    }
}
