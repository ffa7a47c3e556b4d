/*
 * Keeps a screen's view-model delegates in two forms: in declaration order for iteration, and in a
 * map keyed by view-model class for lookup.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

open class ViewModelRegistry(vararg viewModelArguments: ViewModelDelegate<*>) : Iterable<ViewModelDelegate<*>> {

    private val viewModelArgs: Array<out ViewModelDelegate<*>> = viewModelArguments
    private val viewModelMap: MutableMap<Class<*>, ViewModelDelegate<*>> = mutableMapOf()

    init {
        // If two delegates share a class, only the later one stays in the map, while iteration
        // still visits both.
        viewModelArguments.forEach { viewModelMap[it.getViewModelClass()] = it }
    }

    // Falls back to a provider for the given store owner when the delegate has none yet.
    fun <T : ViewModel> createViewModel(modelClass: Class<T>, context: ViewModelStoreOwner): T = getDelegateFor(modelClass)
        .provider
        ?.get(modelClass)
        ?: ViewModelProvider(context).get(modelClass)

    /**
     * Lookup is by exact class, so a subclass of a registered class is not found.
     */
    fun getDelegateFor(modelClass: Class<*>): ViewModelDelegate<*> {
        val delegate = viewModelMap[modelClass]
            ?: throw IllegalArgumentException("ViewModel $modelClass is not registered in $this")

        return delegate
    }

    override fun iterator(): Iterator<ViewModelDelegate<*>> = viewModelArgs.iterator()
}
