/*
 * Completes a successful OTP login. It clears the auth error, marks the user as logged in with the
 * phone number as the account identifier and saves that state. It then starts cloud sync and the
 * data loads, navigates to the main hub and calls onSuccess. verifyOtpSuccess wraps all of this in
 * one call.
 */
package com.example.data

import com.example.security.SecureStorageManager

internal class StreamingViewModelVerifyOtpLambda(
    private val viewModel: StreamingViewModel,
    private val cleanCode: String,
    private val phone: String,
    private val onSuccess: () -> Unit
) {
    fun invoke() {
        viewModel._firebaseAuthError.value = null
        viewModel._otpCode.value = cleanCode
        viewModel._userEmail.value = phone
        // Uses the last four characters, so phone 5551234567 gives "User 4567". A number shorter
        // than four characters is used whole.
        viewModel._userDisplayName.value = "User ${phone.takeLast(4)}"
        viewModel._isLoggedIn.value = true
        // commit writes synchronously, so the login flags are on disk before sync and navigation
        // start. The remember-me write below uses the asynchronous apply instead.
        viewModel.prefs.edit()
            .putBoolean("is_logged_in", true)
            .putString("user_email", phone)
            .putBoolean("onboarding_completed", true)
            .commit()
        if (viewModel._rememberMe.value == true) {
            viewModel.prefs.edit()
                .putString("remembered_email", phone)
                .putBoolean("remembered_me", true)
                .apply()
        }
        SecureStorageManager.saveEncryptedString(viewModel.getApplication(), "user_email", phone)
        viewModel.syncLocalDataToCloud()
        viewModel.loadProfilesFromSupabase()
        viewModel.loadCoursesFromSupabase()
        viewModel.loadYouTubeSourcesFromSupabase()
        viewModel.loadYouTubePlaylistsFromSupabase()
        viewModel.navigateTo(AppDestination.MAIN_HUB)
        onSuccess()
    }
}

internal fun verifyOtpSuccess(model: StreamingViewModel, cleanCode: String, phone: String, onSuccess: () -> Unit) =
    StreamingViewModelVerifyOtpLambda(model, cleanCode, phone, onSuccess).invoke()
