package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

// Delegate whose view model is stored in the hosting activity rather than the fragment.
open class ActivityViewModelDelegate<VM : ViewModel>(variableId: Int, viewModelClass: Class<VM>, extrasProducer: (() -> CreationExtras)?, factoryProducer: (() -> ViewModelProvider.Factory)?) :
    ViewModelDelegate<VM>(variableId, viewModelClass, extrasProducer, factoryProducer) {
    /**
     * Kotlin-class form with no extras producer, so the host's default creation extras apply.
     */
    constructor(variableId: Int, viewModelClass: KClass<VM>, factoryProducer: (() -> ViewModelProvider.Factory)? = null) : this(variableId, viewModelClass.java, null, factoryProducer)
}
