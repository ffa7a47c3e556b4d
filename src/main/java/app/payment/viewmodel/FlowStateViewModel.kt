/*
 * Runs page work in the view model's scope and publishes its progress as a StateFlow, which starts
 * at LOADING before any work is launched.
 */
package app.payment.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The load state of the activity's pages: a [launch]ed block shows LOADING, then COMPLETED, or FAILED when it throws.
 */
class FlowStateViewModel : ViewModel() {

    enum class FlowLoadState { LOADING, COMPLETED, FAILED }

    private val mutableState = MutableStateFlow(FlowLoadState.LOADING)
    val state: StateFlow<FlowLoadState> = mutableState

    /**
     * Every call first resets the state to LOADING, so a retry shows loading again. When calls
     * overlap, the one that finishes last sets the final value.
     */
    fun launch(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        viewModelScope.launch(context) {
            mutableState.value = FlowLoadState.LOADING
            mutableState.value = try {
                block()
                FlowLoadState.COMPLETED
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                FlowLoadState.FAILED
            }
        }
}
