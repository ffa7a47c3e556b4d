package app.viewmodel

/**
 * An activity or fragment that declares its view models in a registry.
 */
interface ViewModelHost {
    val viewModelRegistry: ViewModelRegistry
}
