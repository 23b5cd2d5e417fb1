/*
 * Shows a dimmed full-screen overlay with a two-column card, followed by a Close button. The left
 * column mirrors the link server's host state, which is collected from TvDeviceLinkManager and
 * recomposes as it changes. The right column is a two-step phone sign-in driven by local state.
 * Send code calls requestPhoneOtp. On success the number field locks, a code field appears, and
 * the same button becomes Verify code, which calls verifyOtp. isBusy is set before each call and
 * cleared in both callbacks, and taps while it is set are ignored, so only one request runs at a
 * time. The form state is held with remember, so it starts empty each time the modal enters
 * composition. Back and Close both only call onDismiss.
 */
package com.almerix.tv.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.example.data.ProceduralQrCode
import com.example.data.StreamingViewModel
import com.example.data.TvDeviceLinkManager

/**
 * How to link a phone to this TV (address, port, pairing code and a QR code of the pairing link),
 * and the TV's phone-number sign-in (number, then the code sent by SMS).
 */
@Composable
fun TvLoginLinkModal(viewModel: StreamingViewModel, onDismiss: () -> Unit) {
    // Collecting as state recomposes the modal whenever the host starts, stops, pairs or changes
    // its code.
    val host by TvDeviceLinkManager.tvHostState.collectAsState()
    // The pairing link is built from the same host fields as the texts below, so the QR code and
    // the shown address, port and code always agree.
    val pairingLink = "http://${host.ipAddress}:${host.port}/pair?code=${host.pairingCode}"

    // These values survive recomposition but not leaving composition, because they use remember
    // without saving.
    var phone by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }
    var isCodeSent by remember { mutableStateOf(false) }
    var isBusy by remember { mutableStateOf(false) }
    // Errors and status are kept apart. Each new attempt clears only the error, so an earlier
    // status such as "Code sent" can show together with a later error.
    var signInError by remember { mutableStateOf<String?>(null) }
    var signInStatus by remember { mutableStateOf<String?>(null) }

    // While the modal is composed, system back closes it instead of going to the screen below.
    BackHandler { onDismiss() }

    // The 0xCC black overlay fills the screen and centres the card over whatever is behind it.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(TvTokens.Surface, RoundedCornerShape(TvTokens.RadiusDialog))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(36.dp)) {
                // Phone link
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Link your phone", color = TvTokens.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // While the server is not running, the QR code, address, port and code are all
                    // hidden.
                    if (host.isRunning) {
                        ProceduralQrCode(content = pairingLink, modifier = Modifier.size(180.dp))
                        Text("Address: ${host.ipAddress}", color = TvTokens.TextSecondary, fontSize = 15.sp)
                        Text("Port: ${host.port}", color = TvTokens.TextSecondary, fontSize = 15.sp)
                        Text("Pairing code: ${host.pairingCode}", color = TvTokens.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // A paired client with a blank name is shown as "Mobile Phone".
                        if (host.isPaired) {
                            Text("📱 Linked to ${host.pairedClientName.ifBlank { "Mobile Phone" }}", color = Color(0xFF00E676), fontSize = 15.sp)
                        }
                    } else {
                        Text("The TV link server is not running.", color = TvTokens.TextSecondary, fontSize = 15.sp)
                    }
                }

                // Phone-number sign-in
                Column(modifier = Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Sign in with your phone", color = TvTokens.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // The field is disabled once a code has been sent, so verification always uses
                    // the number the code went to.
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { Text("Phone number") },
                        singleLine = true,
                        enabled = !isCodeSent,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    // The code field exists only in the second step.
                    if (isCodeSent) {
                        // The NumberPassword keyboard type asks for a numeric keypad.
                        OutlinedTextField(
                            value = otpCode,
                            onValueChange = { otpCode = it },
                            label = { Text("Code") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                        )
                    }
                    // Busy takes priority in the label, so during either request the button reads
                    // "Please wait…".
                    TvButton(
                        text = when {
                            isBusy -> "Please wait…"
                            isCodeSent -> "Verify code"
                            else -> "Send code"
                        },
                        icon = Icons.Filled.Phone,
                        primary = true,
                        onClick = {
                            if (isBusy) return@TvButton
                            signInError = null
                            isBusy = true
                            if (!isCodeSent) {
                                // The phone number is trimmed, so " 0123 " is sent as "0123". The
                                // first lambda is the success callback and the second receives the
                                // error message.
                                viewModel.requestPhoneOtp(
                                    phone.trim(),
                                    {
                                        // Both callbacks clear isBusy; if either were skipped, the
                                        // button would stay on "Please wait…" and ignore every
                                        // tap.
                                        isBusy = false
                                        // The form moves to the verification step only on success.
                                        isCodeSent = true
                                        // The status reads the number when the callback runs; the
                                        // field is locked by then, so it matches the number that
                                        // was sent.
                                        signInStatus = "Code sent to ${phone.trim()}"
                                    },
                                    { message ->
                                        isBusy = false
                                        // On failure isCodeSent stays false, so the next tap sends
                                        // a code again.
                                        signInError = message
                                    }
                                )
                            } else {
                                // Both the number and the code are trimmed before verifying.
                                viewModel.verifyOtp(
                                    phone.trim(),
                                    otpCode.trim(),
                                    {
                                        // Success only clears busy and sets the status; the modal
                                        // stays open until Close or back.
                                        isBusy = false
                                        signInStatus = "✓ Signed in as ${phone.trim()}"
                                    },
                                    { message ->
                                        isBusy = false
                                        // A failed verification keeps the code step, so the code
                                        // can be corrected and verified again without a new SMS.
                                        signInError = message
                                    }
                                )
                            }
                        }
                    )
                    // The status is green and the error red, and both can show at once.
                    signInStatus?.let { Text(it, color = Color(0xFF00E676), fontSize = 14.sp) }
                    signInError?.let { Text(it, color = TvTokens.PrimaryRed, fontSize = 14.sp) }
                }
            }
            // Close does exactly what back does.
            TvButton(text = "Close", icon = Icons.Filled.Close, onClick = onDismiss)
        }
    }
}
