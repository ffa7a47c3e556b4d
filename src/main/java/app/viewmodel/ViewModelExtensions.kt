/*
 * Extension functions that let a ViewModelHost fetch or bind its registered view models. Lookups
 * go through the registry's delegate for the requested class and reuse that delegate's remembered
 * provider when one exists. Binding walks every delegate in registration order.
 */
package app.viewmodel

import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

fun <VM : ViewModel, T> T.hostViewModel(modelClass: Class<VM>): VM where T : ViewModelHost, T : ViewModelStoreOwner =
    viewModelRegistry.createViewModel(modelClass, this)

fun <VM : ViewModel, T> T.hostViewModel(modelClass: KClass<VM>): VM where T : ViewModelHost, T : ViewModelStoreOwner =
    hostViewModel(modelClass.java)

fun <VM : ViewModel, T> T.fragmentViewModel(modelClass: Class<VM>): VM where T : Fragment, T : ViewModelHost {
    // Throws IllegalArgumentException when modelClass has no registered delegate.
    val delegate = viewModelRegistry.getDelegateFor(modelClass)

    // Activity-scoped delegates use the activity's store, others the fragment's.
    return (delegate.provider ?: when (delegate) {
        is ActivityViewModelDelegate<*> -> delegate.createProvider(requireActivity(), this)
        else -> delegate.providerFrom(this)
    })
        .get(modelClass)
}

fun <VM : ViewModel, T> T.fragmentViewModel(modelClass: KClass<VM>): VM where T : Fragment, T : ViewModelHost =
    fragmentViewModel(modelClass.java)

/**
 * Activity-scoped delegates take their store from the hosting activity but their factory and
 * extras defaults from the fragment; requireActivity throws if the fragment is not attached.
 */
fun <T> T.bindFragment(binding: ViewDataBinding) where T : Fragment, T : ViewModelHost {
    viewModelRegistry.forEach {
        when (it) {
            is ActivityViewModelDelegate<*> -> it.bindViewModel(binding, requireActivity(), this)
            else -> it.bindTo(binding, this)
        }
    }
}

/**
 * Every delegate uses the host as both store owner and source of factory defaults.
 */
fun <T> T.bindHost(binding: ViewDataBinding) where T : ViewModelHost, T : ViewModelStoreOwner, T : HasDefaultViewModelProviderFactory {
    viewModelRegistry.forEach { it.bindTo(binding, this) }
}
