package app.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The load state of a result page, as LiveData.
 */
class LiveStateViewModel : ViewModel() {

    enum class LiveLoadState { LOADING, COMPLETED, FAILED }

    val state = MutableLiveData(LiveLoadState.LOADING)
}
