/*
 * Publishes an OTP verification error to the view model's auth error state, then passes the same
 * text to onError.
 */
package com.example.data

internal class StreamingViewModelVerifyOtpDisplayErrorLambda(
    private val viewModel: StreamingViewModel,
    private val displayMsg: String,
    private val onError: (String) -> Unit
) {
    fun invoke() {
        viewModel._firebaseAuthError.value = displayMsg
        onError(displayMsg)
    }
}
