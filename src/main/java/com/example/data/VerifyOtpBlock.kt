/*
 * Sends a phone number and OTP code as JSON to an SMS gateway's verify endpoint and reports the
 * result. The request URL comes from the model's host setting, and the API key from its prefs. The
 * call blocks until the JSON reply arrives. A reply with a successful status and "verified" true
 * goes to verifyOtpSuccess. Any other reply, and any thrown exception, goes to verifyOtpFailure.
 * Both are called on the main dispatcher.
 */
package com.example.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun verifyOtpBlock(
    phone: String,
    cleanCode: String,
    model: StreamingViewModel,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val verifyJson = JSONObject().apply {
            put("phone", phone)
            put("code", cleanCode)
        }

        val request = Request.Builder()
            .url("${model.hostSetting("sms_verify_base_url", "https://api.nimbuspay.example")}/v1/sms-gateway/verify-otp")
            .post(verifyJson.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .addHeader("Content-Type", "application/json")
            .addHeader("x-api-key", model.prefs.getString("sms_api_key", null).orEmpty())
            .build()

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        client.newCall(request).execute().use { response ->
            val rawBody = response.body?.string() ?: ""
            // An empty or non-JSON body throws here, which sends control to the catch block below
            // with the parse error's message.
            val jsonResponse = JSONObject(rawBody)

            if (response.isSuccessful && jsonResponse.optBoolean("verified", false)) {
                withContext(Dispatchers.Main) {
                    verifyOtpSuccess(model, cleanCode, phone, onSuccess)
                }
            } else {
                val errMsg = jsonResponse.optString("error", "Incorrect OTP code")
                // A missing count defaults to -1, so only a positive value is appended. For
                // example, 2 gives "Incorrect OTP code (2 attempts left)", while 0 leaves the
                // message bare.
                val remaining = jsonResponse.optInt("remaining_attempts", -1)
                val finalErr = if (remaining > 0) {
                    "$errMsg ($remaining attempts left)"
                } else {
                    errMsg
                }
                withContext(Dispatchers.Main) {
                    verifyOtpFailure(model, finalErr, onError)
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // If the exception has no localized message, the text falls back to "Network error".
            verifyOtpFailure(
                model,
                "Failed to verify OTP with NimbusPay SMS Gateway: ${e.localizedMessage ?: "Network error"}",
                onError
            )
        }
    }
}
