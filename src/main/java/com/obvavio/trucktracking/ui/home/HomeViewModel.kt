/*
 * Runs the home screen's server calls and reports their outcome through LiveData. Trip listing,
 * setting the active waybill, logout and invoice upload each go through the same steps: raise the
 * loader, launch on the inherited scope, and call trackingRepository. A ResultWrapper outcome is
 * then sent to BaseViewModel's error handlers or to a per-call success method. Push registration
 * runs separately through a Firebase callback, then a Retrofit callback, and a preference flag
 * records whether the token still needs sending. The map is shared by registration and logout, so
 * its entries carry over between those calls.
 */
package com.obvavio.trucktracking.ui.home

import android.content.Context
import android.net.Uri
import android.provider.Settings

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.api.repository.ResultWrapper
import com.obvavio.trucktracking.model.ActiveWayBill
import com.obvavio.trucktracking.model.LogoutResponse
import com.obvavio.trucktracking.model.RegisterPush
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.WayBill
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.viewModel.BaseViewModel

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeViewModel : BaseViewModel() {
    /**
     * Written by the Firebase completion callback in detectFcmToken just before registerPushToken
     * reads it, so registerPushToken depends on that order.
     */
    var fcmToken: String? = null
    /**
     * Keeps its entries between calls, so a logout after a registration also sends the earlier
     * pushToken along with serial.
     */
    val map = HashMap<String, String>()
    var uploadInvoiceWayBillDeliveryAddresses = MutableLiveData<WayBillDeliveryAddresses>()
    var tripList = MutableLiveData<ResultsResponse<ArrayList<WayBill>>>()
    var activeWayBillLiveData = MutableLiveData<ActiveWayBill>()
    var logoutLiveData = MutableLiveData<Boolean>()

    /**
     * Unlike the other success paths, the whole response goes to tripList, including one whose
     * success flag is false, so observers must check that flag themselves.
     */
    fun getTripsList(authorisationToken: String) {
        // Assigning value directly must happen on the main thread. The success paths below clear
        // the loader with postValue instead.
        showLoader.value = true
        scope.launch {
            when (val response = trackingRepository.getWayBillList(authorisationToken)) {
                is ResultWrapper.NetworkError -> {
                    showNetworkError(response)
                }
                is ResultWrapper.GenericError -> {
                    showGenericError(response)
                }
                is ResultWrapper.Success -> {
                    showSuccess(response.value)
                }
            }

        }
    }

    fun setActiveWaybill(authorisationToken: String, wayBillId: Int) {
        showLoader.value = true
        scope.launch {
            when (val response =
                trackingRepository.setActiveWaybillRequest(authorisationToken, wayBillId)) {
                is ResultWrapper.NetworkError -> {
                    showNetworkError(response)
                }
                is ResultWrapper.GenericError -> {
                    showGenericError(response)
                }
                is ResultWrapper.Success -> {
                    showSuccessActiveWayBill(response.value)
                }
            }

        }
    }

    /**
     * On a false success flag only the loader is cleared: no toast and no LiveData update reach
     * the screen.
     */
    private fun showSuccessActiveWayBill(value: ResultsResponse<ActiveWayBill>) {
        showLoader.postValue(false)
        if (value.success)
            activeWayBillLiveData.postValue(value.data)
    }

    private fun showSuccess(value: ResultsResponse<ArrayList<WayBill>>) {
        showLoader.postValue(false)
        tripList.postValue(value)
    }

    /**
     * The flag defaults to true when the key is absent. On a fresh install a token is therefore
     * fetched, and after the server accepts one, later calls skip Firebase entirely.
     */
    fun detectFcmToken(userToken: String, context: Context) {
        val preferences = GlobalVariable.getSharedPreference(context)
        val fcmTokenIsNewValue: Boolean = preferences.getBoolean("FCM_Token_Is_New", true)
        if (fcmTokenIsNewValue) {
            val instanceID = FirebaseInstanceId.getInstance()
            instanceID.instanceId.addOnCompleteListener(OnCompleteListener { task: Task<InstanceIdResult> ->
                if (!task.isSuccessful) {
                    // A failed token task leaves the flag as it was, so the next call tries again.
                    return@OnCompleteListener
                }
                val token = task.result?.token
                fcmToken = token.toString()
                registerPushToken(userToken, context)
            })
        }
    }

    /**
     * Sends the token and the device's ANDROID_ID as serial. The result only updates the
     * preference flag and never touches the loader or any LiveData.
     */
    private fun registerPushToken(userToken: String, context: Context) {
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        map["pushToken"] = fcmToken!!
        map["serial"] = androidId

        UIApplication.retrofitService.registerPush(userToken, map)
            .enqueue(object : Callback<ResultsResponse<RegisterPush>> {
                // A transport failure marks the token as new again, so detectFcmToken will retry
                // registration on its next call.
                override fun onFailure(call: Call<ResultsResponse<RegisterPush>>, t: Throwable) {
                    GlobalVariable.getSharedPreferenceEditable(context)
                        .putBoolean("FCM_Token_Is_New", true)
                        .commit()
                }

                override fun onResponse(
                    call: Call<ResultsResponse<RegisterPush>>,
                    response: Response<ResultsResponse<RegisterPush>>
                ) {

                    // The token stays marked as new until the server accepts it
                    if (response.isSuccessful) {
                        val resultsResponse = response.body()
                        val resultValue = resultsResponse?.success!!
                        if (resultValue) {
                            // commit writes synchronously, so the flag is stored before the
                            // callback returns.
                            GlobalVariable.getSharedPreferenceEditable(context)
                                .putBoolean("FCM_Token_Is_New", false)
                                .commit()
                        } else {
                            GlobalVariable.getSharedPreferenceEditable(context)
                                .putBoolean("FCM_Token_Is_New", true).commit()
                        }
                    } else {
                        // An HTTP error status is treated like a rejected token and keeps it
                        // pending.
                        GlobalVariable.getSharedPreferenceEditable(context)
                            .putBoolean("FCM_Token_Is_New", true)
                            .commit()
                    }
                }

            })
    }


    /**
     * Adds serial to the shared map, so any pushToken already in it is sent with the logout
     * request.
     */
    fun logout(authorisationToken: String, context: Context) {
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        map["serial"] = androidId
        // postValue is used here, unlike the direct assignment in getTripsList and
        // setActiveWaybill.
        showLoader.postValue(true)
        scope.launch {

            when (val response = trackingRepository.logoutRequest(authorisationToken, map)) {

                is ResultWrapper.NetworkError -> {
                    showNetworkError(response)
                }
                is ResultWrapper.GenericError -> {
                    showGenericError(response)
                }
                is ResultWrapper.Success -> {
                    showSuccessLogoutRequest(response.value)
                }
            }
        }
    }

    private fun showSuccessLogoutRequest(value: ResultsResponse<LogoutResponse>) {
        showLoader.postValue(false)
        if (value.success)
            // Observers get true only on a successful logout. A rejected logout shows the server's
            // message as a toast instead.
            logoutLiveData.postValue(true)
        else
            toastMessage.postValue(value.message)
    }

    fun cancelRequests() {
        // Cancels the inherited coroutineContext rather than a single request.
        coroutineContext.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the inherited parentJob when the ViewModel is cleared.
        parentJob.cancel()
    }

    /**
     * Uploads the given invoice files for one waybill through the repository as a multipart
     * request.
     */
    fun loadUploadImageRequest(
        authorisationToken: String,
        wayBillId: Int,
        filePath: List<Uri>
    ) {
        showLoader.postValue(true)

        scope.launch {

            when (val response = trackingRepository.uploadMultipartInvoice(
                authorisationToken,
                wayBillId,
                filePath
            )) {

                is ResultWrapper.NetworkError -> {
                    showNetworkError(response)
                }
                is ResultWrapper.GenericError -> {
                    showGenericError(response)
                }
                is ResultWrapper.Success -> {
                    showSuccessUploadMultipartInvoice(response.value)
                }
            }
        }
    }

    private fun showSuccessUploadMultipartInvoice(value: ResultsResponse<WayBillDeliveryAddresses>) {
        showLoader.postValue(false)
        if (value.success)
            // A successful upload publishes the waybill's delivery addresses returned by the
            // server. A rejected one publishes nothing and shows the message as a toast.
            uploadInvoiceWayBillDeliveryAddresses.postValue(value.data)
        else
            toastMessage.postValue(value.message)
    }

}
