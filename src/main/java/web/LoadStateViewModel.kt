package web

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The web page's load state and the order it returns for.
 */
class LoadStateViewModel : ViewModel() {

    enum class LoadState { LOADING, COMPLETED, FAILED }

    val state = MutableStateFlow(LoadState.LOADING)

    var orderId: String? = null
}
