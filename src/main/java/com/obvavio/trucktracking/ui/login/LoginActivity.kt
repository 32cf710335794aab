/*
 * Builds the form, sends its fields to LoginViewModel on each Login press and reacts only through
 * the ViewModel's LiveData: field errors, a success that stores the user and opens MainActivity,
 * failure toasts and the progress bar.
 */
package com.obvavio.trucktracking.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import com.obvavio.trucktracking.MainActivity
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.BaseActivity
import com.obvavio.trucktracking.ui.viewModel.LoginViewModel

/**
 * Email and password login. A successful login stores the user and its token and opens Main.
 */
class LoginActivity : BaseActivity() {
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        emailEditText = findViewById(R.id.email)
        passwordEditText = findViewById(R.id.password)
        progressBar = findViewById(R.id.progressBar)
        val loginButton = findViewById<Button>(R.id.login)
        emailEditText.typeface = UIApplication.defaultTypeFace
        passwordEditText.typeface = UIApplication.defaultTypeFace
        loginButton.typeface = UIApplication.boldTypeFace

        // This must run before the click listener can fire, since the listener uses the lateinit
        // loginViewModel.
        setupViewModel()
        loginButton.setOnClickListener {
            loginViewModel.login(emailEditText.text.toString(), passwordEditText.text.toString())
        }
    }

    private fun setupViewModel() {
        // ViewModelProvider keeps the same LoginViewModel across recreation, so a request in
        // flight still reaches the new screen's observers.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        loginViewModel.loginFormState.observe(this) { state ->
            emailEditText.error = state.usernameError?.let { getString(it) }
            passwordEditText.error = state.passwordError?.let { getString(it) }
        }
        loginViewModel.userInfoLiveData.observe(this) { userInfo ->
            GlobalVariable.saveUserInfo(this, userInfo)
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the login screen, so Back from MainActivity does not return to it.
            finish()
        }
        // These LiveData are nullable, so a posted null shows no toast.
        loginViewModel.failedLiveData.observe(this) { message -> message?.let { showToast(it) } }
        loginViewModel.responseErrorLiveData.observe(this) { result -> result?.let { showToast(it.message) } }
        loginViewModel.networkErrorLiveData.observe(this) { result -> result?.let { showToast(it.message) } }
        // show == true treats a null value as hidden.
        loginViewModel.showLoader.observe(this) { show ->
            progressBar.visibility = if (show == true) View.VISIBLE else View.GONE
        }
    }

    override fun stopTracking() {
    }
}
