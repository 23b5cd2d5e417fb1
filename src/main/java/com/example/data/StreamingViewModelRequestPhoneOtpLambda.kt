/*
 * Sends a request for a one-time code to an SMS gateway over HTTP for the given phone number, then
 * reports the result through the view model and the callbacks. On a successful reply it stores the
 * returned code id and countdown length in view-model state. On a rejection or any exception it
 * writes a user-facing message to _firebaseAuthError and calls onError. Both callbacks run on the
 * main dispatcher.
 */
package com.example.data

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal class StreamingViewModelRequestPhoneOtpLambda(
    private val cleanPhone: String,
    private val viewModel: StreamingViewModel,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit
) {
    suspend fun invoke() {
        try {
            val postData = org.json.JSONObject()
            postData.put("phone", cleanPhone)
            postData.put("purpose", "Streamora Login Verification")
            postData.put("expiryMinutes", 5)
            postData.put("length", 6)

            // The base URL comes from hostSetting with a built-in default, and the fixed send path
            // is appended to it, so a configured base ending in a slash produces a double slash.
            val targetUrl = "${viewModel.hostSetting("sms_send_base_url", "https://api.paygate.example")}/v1/sms-gateway/send-otp"
            val httpReq = okhttp3.Request.Builder()
                .url(targetUrl)
                .post(
                    postData.toString().toRequestBody(
                        "application/json".toMediaTypeOrNull()
                    )
                )
                .addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", viewModel.prefs.getString("sms_api_key", null).orEmpty())
                .build()

            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            // use closes the response on every path, including when parsing the body throws.
            client.newCall(httpReq).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                // An empty or non-JSON body throws here, and the outer catch reports it as a
                // network error.
                val jsonResp = org.json.JSONObject(bodyString)

                // Needs both a successful HTTP status and an ok flag of true, so a 200 reply
                // without ok takes the error branch.
                if (response.isSuccessful && jsonResp.optBoolean("ok", false)) {
                    val otpId = jsonResp.optString("otp_id", "")
                    viewModel._authOtpId.value = otpId
                    // Falls back to 300 seconds when the field is absent, which matches the five
                    // expiryMinutes requested above.
                    val expirySeconds = jsonResp.optInt("expires_in_seconds", 300)
                    viewModel._otpTimerSeconds.value = expirySeconds

                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        onSuccess()
                    }
                } else {
                    val errMsg = jsonResp.optString("error", "Failed to dispatch SMS OTP via Paygate gateway")
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        // Errors containing the generic dispatch-failure text, including the local
                        // default above, become a friendlier hint. Other server errors pass
                        // through unchanged.
                        val msg = if (errMsg.contains("Failed to dispatch SMS OTP", ignoreCase = true)) {
                            "SMS delivery failed. Check your number or signal."
                        } else {
                            errMsg
                        }
                        viewModel._firebaseAuthError.value = msg
                        onError(msg)
                    }
                }
            }
        } catch (e: Exception) {
            // Catches every exception, including timeouts from the 15 s connect and 20 s read
            // limits. Exceptions with no message fall back to the text "Connection timeout".
            val netMsg = "Network error connecting to Paygate SMS Gateway: ${e.localizedMessage ?: "Connection timeout"}"
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                viewModel._firebaseAuthError.value = netMsg
                onError(netMsg)
            }
        }
    }
}
