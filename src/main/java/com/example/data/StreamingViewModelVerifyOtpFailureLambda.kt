/*
 * Records an OTP verification failure in _firebaseAuthError and passes it to onError.
 * verifyOtpFailure builds the handler and runs it in one call.
 */
package com.example.data

internal class StreamingViewModelVerifyOtpFailureLambda(
    private val viewModel: StreamingViewModel,
    private val err: String,
    private val onError: (String) -> Unit
) {
    fun invoke() {
        viewModel._firebaseAuthError.value = err
        onError(err)
    }
}

internal fun verifyOtpFailure(model: StreamingViewModel, err: String, onError: (String) -> Unit) =
    StreamingViewModelVerifyOtpFailureLambda(model, err, onError).invoke()
