/*
 * Validates the form into loginFormState and, when it is valid, sends the trimmed credentials
 * through trackingRepository on the inherited scope. Each ResultWrapper case is routed to a
 * LiveData that LoginActivity observes.
 */
package com.obvavio.trucktracking.ui.viewModel

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import com.obvavio.safety.ui.authenticationModule.login.LoginFormState
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.api.repository.ResultWrapper
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.UserInfo
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {
    var loginFormState = MutableLiveData<LoginFormState>()
    var userInfoLiveData = MutableLiveData<UserInfo>()
    var failedLiveData = MutableLiveData<String?>()

    /**
     * Checks the form; each invalid field gets its error as a string id.
     */
    fun loginDataChanged(email: String, password: String): LoginFormState {
        val emailError = if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) null else R.string.invalid_email
        val passwordError = if (password.isEmpty()) R.string.invalid_password else null
        val state = LoginFormState(emailError, passwordError, emailError == null && passwordError == null)
        loginFormState.value = state
        return state
    }

    /**
     * Sends Driver/authenticate only for a valid form. Set with value, so this must be called on
     * the main thread.
     */
    fun login(email: String, password: String) {
        if (!loginDataChanged(email, password).isDataValid) return
        // This is set with value before launching, so the loader shows at once; the replies use
        // postValue and so may arrive from any thread.
        showLoader.value = true
        val credentials = hashMapOf("email" to email.trim(), "password" to password)
        scope.launch {
            when (val response = trackingRepository.loginRequest(credentials)) {
                is ResultWrapper.NetworkError -> showNetworkError(response)
                is ResultWrapper.GenericError -> showGenericError(response)
                is ResultWrapper.Success -> showSuccess(response.value)
            }
        }
    }

    private fun showSuccess(value: ResultsResponse<UserInfo>) {
        showLoader.postValue(false)
        // A reply can arrive with success false; its message then goes to failedLiveData and no
        // user is posted.
        if (value.success)
            userInfoLiveData.postValue(value.data)
        else
            failedLiveData.postValue(value.message)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling parentJob on clear stops work still tied to it once the screen is gone.
        parentJob.cancel()
    }
}
