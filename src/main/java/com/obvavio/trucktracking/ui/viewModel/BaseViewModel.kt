/*
 * Shared base for the screen view models: it owns one Job and a scope on Dispatchers.Default where
 * subclasses launch repository calls, plus LiveData fields the UI observes. Results arrive off the
 * main thread, so the error helpers use postValue. A GenericError with the unauthorized code asks
 * the UI to log out and restart, while other generic errors and network errors are forwarded as
 * ResultsResponse values.
 */
package com.obvavio.trucktracking.ui.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.api.repository.ResultWrapper
import com.obvavio.trucktracking.api.repository.TrackingRepository
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.tools.Constants
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class BaseViewModel : ViewModel() {

    /**
     * Parent of every coroutine started through scope; cancelling it stops them all, which
     * subclasses do in onCleared.
     */
    val parentJob: CompletableJob = Job()
    val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    val scope = CoroutineScope(coroutineContext)
    val trackingRepository =
        TrackingRepository(UIApplication.retrofitService)

    val responseErrorLiveData = MutableLiveData<ResultsResponse<String>>()
    val networkErrorLiveData = MutableLiveData<ResultsResponse<String>>()
    val logoutAndRestartLiveData = MutableLiveData<Boolean?>()
    val showLoader = MutableLiveData<Boolean>()
    val empty = MutableLiveData<Boolean>().apply { value = false }
    val dataLoading = MutableLiveData<Boolean>().apply { value = false }
    val toastMessage = MutableLiveData<String>()

    protected fun showGenericError(genericError: ResultWrapper.GenericError) {
        // if user token is expired and have 401 responds, just try to logout
        if (genericError.code == Constants.UNAUTHORIZED) {
            logoutAndRestartLiveData.postValue(true)
        } else {
            if (genericError.error == null)
                // With no error body, a response is built from the status code alone, carrying it
                // as text and as a number with success false.
                responseErrorLiveData.postValue(ResultsResponse("", genericError.code.toString(), false, genericError.code!!))
            else {
                responseErrorLiveData.postValue(genericError.error)
            }
        }
    }

    protected fun showNetworkError(errorNetwork: ResultWrapper.NetworkError) {
        networkErrorLiveData.postValue(errorNetwork.error)
    }
}
