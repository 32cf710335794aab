package com.obvavio.trucktracking.ui.viewModel

import androidx.lifecycle.MutableLiveData
import com.obvavio.trucktracking.api.repository.ResultWrapper
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.WayBill
import java.util.HashMap
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class QrScannerViewModel : BaseViewModel() {
    var wayBillLiveDate = MutableLiveData<WayBill>()
    var failedLiveDate = MutableLiveData<String>()

    fun detectQr(authorisationToken: String, qrValue: String) {
        // The scanned value travels as a request header named qrCode.
        val mapHeaders = HashMap<String, String>()
        mapHeaders["qrCode"] = qrValue
        // Set with value, so detectQr must be called on the main thread.
        showLoader.value = true
        scope.launch {
            when (val scanQrRequest =
                safetyRepository.scanQrRequest(authorisationToken, mapHeaders)) {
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
        // A reply with success false goes to failedLiveDate with its message instead.
        if (value.success)
            wayBillLiveDate.postValue(value.data)
        else
            failedLiveDate.postValue(value.message)
    }


    fun cancelRequests() {
        // Cancels parentJob itself, so scope stays cancelled and later launches on it never run.
        coroutineContext.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

}
