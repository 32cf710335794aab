/*
 * Sends a scanned QR value to the tracking repository and reports the outcome through LiveData. A
 * reply with success true yields the WayBill, and transport or HTTP errors go through the base
 * class helpers.
 */
package com.obvavio.trucktracking.ui.viewModel

import androidx.lifecycle.MutableLiveData
import com.obvavio.trucktracking.api.repository.ResultWrapper
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.WayBill
import java.util.HashMap
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class QrScannerViewModel : BaseViewModel() {
    var wayBillLiveData = MutableLiveData<WayBill>()
    var failedLiveData = MutableLiveData<String>()

    fun detectQr(authorisationToken: String, qrValue: String) {
        // The scanned value travels in the request body under qrCode.
        val body = HashMap<String, String>()
        body["qrCode"] = qrValue
        // Set directly with value, so detectQr must be called on the main thread; later updates
        // arrive from Dispatchers.Default and use postValue.
        showLoader.value = true
        scope.launch {
            when (val scanQrRequest =
                trackingRepository.scanQrRequest(authorisationToken, body)) {
                is ResultWrapper.NetworkError -> showNetworkError(scanQrRequest)
                is ResultWrapper.GenericError -> showGenericError(scanQrRequest)
                is ResultWrapper.Success -> {
                    showSuccess(scanQrRequest.value)
                }
            }
        }

    }

    private fun showSuccess(value: ResultsResponse<WayBill>) {
        showLoader.postValue(false)
        // A reply with success false goes to failedLiveData with its message instead.
        if (value.success)
            wayBillLiveData.postValue(value.data)
        else
            failedLiveData.postValue(value.message)
    }


    fun cancelRequests() {
        coroutineContext.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels every request still running in scope when the view model is destroyed.
        parentJob.cancel()
    }

}
