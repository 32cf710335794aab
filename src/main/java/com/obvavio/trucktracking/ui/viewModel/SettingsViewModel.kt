/*
 * Backs the settings screen by loading the language list, changing the language and deleting the
 * current user's account, each as a coroutine in the shared scope. Every call sorts the
 * repository's ResultWrapper into the base network and generic error handlers or a success
 * handler, which clears showLoader and posts either the data or a failure message. Language
 * replies are judged by their success flag, while account deletion is judged by the HTTP status of
 * the raw Retrofit response.
 */
package com.obvavio.trucktracking.ui.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.obvavio.trucktracking.api.repository.ResultWrapper
import com.obvavio.trucktracking.model.Language
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.tools.GlobalVariable
import java.util.ArrayList
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

class SettingsViewModel : BaseViewModel() {
    var languageListLiveData = MutableLiveData<ArrayList<Language>?>()
    var deleteAccountLiveData = MutableLiveData<Boolean?>()
    var setLanguageLiveData = MutableLiveData<Language?>()
    var failedLiveData = MutableLiveData<String?>()

    fun deleteAccount(authorization: String, context: Context) {
        // The user id is read from stored user info on the caller's thread before the coroutine
        // starts, and the request sends it as text.
        val id = GlobalVariable.getUserInfo(context)?.id
        scope.launch {
            when (val deleteAccountRequest =
                trackingRepository.deleteAccount(
                    authorization,
                    id.toString()
                )
            ) {
                is ResultWrapper.NetworkError -> showNetworkError(deleteAccountRequest)
                is ResultWrapper.GenericError -> showGenericError(deleteAccountRequest)
                is ResultWrapper.Success -> {
                    successDeleteAccount(deleteAccountRequest.value)
                }
            }
        }

    }

    fun getLanguagesRequest(authorisationToken: String) {
        // Set on the main thread; the success handlers clear it with postValue from the background
        // dispatcher.
        showLoader.value = true
        scope.launch {
            when (val languagesRequest =
                trackingRepository.getLanguages(authorisationToken)) {
                is ResultWrapper.NetworkError -> showNetworkError(languagesRequest)
                is ResultWrapper.GenericError -> showGenericError(languagesRequest)
                is ResultWrapper.Success -> {
                    showSuccessLanguagesList(languagesRequest.value)
                }
            }
        }
    }

    fun changeLanguageRequest(authorisationToken: String) {
        showLoader.value = true
        scope.launch {
            when (val languageChangeRequest =
                trackingRepository.changeLanguage(authorisationToken)) {
                is ResultWrapper.NetworkError -> showNetworkError(languageChangeRequest)
                is ResultWrapper.GenericError -> showGenericError(languageChangeRequest)
                is ResultWrapper.Success -> {
                    showSuccessLanguagesChangeResponse(languageChangeRequest.value)
                }
            }
        }
    }

    private fun showSuccessLanguagesChangeResponse(value: ResultsResponse<Language>) {
        showLoader.postValue(false)
        if (value.success)
            setLanguageLiveData.postValue(value.data)
        else
            failedLiveData.postValue(value.message)
    }

    private fun successDeleteAccount(
        value: Response<ResponseBody>
    ) {
        showLoader.postValue(false)
        // Any non-2xx status is reported as the fixed text "Not Found", whatever the actual code.
        if (value.isSuccessful)
            deleteAccountLiveData.postValue(true)
        else
            failedLiveData.postValue("Not Found")
    }

    private fun showSuccessLanguagesList(value: ResultsResponse<ArrayList<Language>>) {
        showLoader.postValue(false)
        // The list replaces the previous value of languageListLiveData; an unsuccessful reply
        // leaves the old list in place.
        if (value.success)
            languageListLiveData.postValue(value.data)
        else
            failedLiveData.postValue(value.message)
    }


    fun cancelRequests() {
        // Cancels the job in coroutineContext, which is parentJob, stopping all launched requests.
        coroutineContext.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

}
