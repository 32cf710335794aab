/*
 * Asks the repository whether the app's version is current and reports the outcome through
 * LiveData. checkAppVersion records the version, shows the loader and launches the request in the
 * shared scope. Failures go to the base-class error handlers, and success goes to showSuccess.
 */
package com.obvavio.trucktracking.ui.viewModel

import androidx.lifecycle.MutableLiveData
import com.obvavio.trucktracking.api.repository.ResultWrapper
import com.obvavio.trucktracking.model.CheckUpdate
import com.obvavio.trucktracking.model.ResultsResponse
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SplashScreenViewModel  : BaseViewModel() {

    lateinit var appVersion: String
    var appVersionLiveData = MutableLiveData<ResultsResponse<CheckUpdate>>()
    var updateApp = MutableLiveData<Boolean>()
    var forceUpdateApp = MutableLiveData<Boolean>()
    val checkUpdateMap = HashMap<String, String>()

    /**
     * Check new version of App
     * @param version App version
     */
    fun checkAppVersion(version: String) {
        appVersion = version
        // A new LiveData is created on each call, so observers of an earlier instance stop
        // receiving results.
        appVersionLiveData = MutableLiveData()

        showLoader.value = true
        checkUpdateMap["version"] = version
        scope.launch {
            when (val response = trackingRepository.checkUpdateRequest(checkUpdateMap)) {
                is ResultWrapper.NetworkError -> showNetworkError(response)
                is ResultWrapper.GenericError -> showGenericError(response)
                is ResultWrapper.Success -> showSuccess(response.value)
            }
        }
    }

    /**
     * Show success of response
     * @param value App response data
     */
    private fun showSuccess(value: ResultsResponse<CheckUpdate>) {
        if (value.success){
            // The versions are compared as exact strings; for example, "1.2" against "1.2.0"
            // counts as different.
            if (value.data.version == appVersion)
                updateApp.postValue(false)
             else {
                // Only a forceUpdate value of 1 selects the forced path; updateApp is then left
                // unposted.
                if (value.data.forceUpdate == 1)
                    forceUpdateApp.postValue(true)
                else
                    updateApp.postValue(true)
            }
        }
        // These run even when success is false, so the loader always hides.
        showLoader.postValue(false)
        appVersionLiveData.postValue(value)
    }

    /*
       Cancel current Job and children work
  */
    fun cancelRequests() {
        coroutineContext.cancel()
    }

    /*
           Cancel current Job and children work when view model no longer needed
       */
    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }
}
