/*
 * Shows a profile and settings screen as one lazy column of sections: a profile header, theme
 * choice, playback and boot start-up toggles, notifications, an update check and logout. Profile,
 * subscription, theme, auto-play and notifications come from StreamingViewModel flows and change
 * through its setters, so their buttons redraw when the flows emit. The boot auto-start flag lives
 * instead in shared preferences: it is read once into local state and written back on each toggle.
 * The update check keeps its busy flag and status text in local state that is handed to
 * checkForUpdates.
 */
package com.almerix.tv.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvButton
import com.almerix.tv.focus.TvTokens
import kotlinx.coroutines.launch

/** The four themes TvTokens knows, by the names TvTokens.setTheme maps. */
private val tvThemeNames = listOf("Cinema Dark", "Light", "OLED Black", "Midnight Navy")

/**
 * The boot receiver reads this flag from device-protected storage (it runs before the user
 * unlocks), so it is written there too; the fallback is the same as the receiver's.
 */
private fun bootPrefs(context: Context) = try {
    // Device-protected storage can be read before the first unlock. If creating that context
    // throws, the ordinary credential-protected preferences of the same name are used instead,
    // which are stored separately.
    context.createDeviceProtectedStorageContext().getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
} catch (e: Exception) {
    context.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
}

/**
 * Profile and settings: the profile, the theme, auto-play and boot auto-start, notifications,
 * the update check and logout.
 */
@Composable
fun TvProfileSettingsScreen(
    viewModel: StreamingViewModel,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so an update check launched in it is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val profile by viewModel.selectedProfile.collectAsState()
    val subscriptionStatus by viewModel.subscriptionStatus.collectAsState()
    val tvTheme by viewModel.tvTheme.collectAsState()
    val isAutoPlayOnStart by viewModel.tvAutoPlayOnStart.collectAsState()
    val notifications by viewModel.notifications.collectAsState()
    // The flag is read once, on first composition, and defaults to on when the key is absent.
    // Later writes by other code are not seen until the screen is composed again.
    val isAutoStartOnBoot = remember { mutableStateOf(bootPrefs(context).getBoolean("tv_autostart_on_boot", true)) }
    // Both states are passed as objects to checkForUpdates, so that function can change them from
    // its coroutine and the screen recomposes.
    val isCheckingUpdatesState = remember { mutableStateOf(false) }
    val updateCheckStatusState = remember { mutableStateOf("") }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(TvTokens.background),
        contentPadding = PaddingValues(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A null profile or blank name falls back to "Guest". For example, "maria" shows
                // the avatar letter "M", and no profile shows "G".
                val name = profile?.name.orEmpty().ifBlank { "Guest" }
                Box(
                    modifier = Modifier.size(64.dp).background(TvTokens.PrimaryRed, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = name.take(1).uppercase(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
                Column {
                    Text(text = name, color = TvTokens.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // Email takes priority over phone; when both are blank, the contact line is
                    // left out.
                    val contact = profile?.email.orEmpty().ifBlank { profile?.phone.orEmpty() }
                    if (contact.isNotBlank()) Text(text = contact, color = TvTokens.textMuted, fontSize = 13.sp)
                    // A blank subscription status is shown as "None" rather than as an empty
                    // label.
                    Text(
                        text = "Subscription: ${subscriptionStatus.ifBlank { "None" }}",
                        color = TvTokens.textMuted,
                        fontSize = 13.sp
                    )
                }
            }
        }
        item {
            TvSettingsSection("Theme") {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The button whose name equals the view model's current theme gets the check
                    // icon and primary style. A stored theme name outside this list marks no
                    // button.
                    tvThemeNames.forEach { theme ->
                        TvButton(
                            text = theme,
                            onClick = { viewModel.setTvTheme(theme) },
                            icon = if (theme == tvTheme) Icons.Default.Check else null,
                            primary = theme == tvTheme
                        )
                    }
                }
            }
        }
        item {
            TvSettingsSection("Playback and start-up") {
                // Pressing sends the negation of the collected value; the label and style only
                // change once the flow emits the new value.
                TvButton(
                    text = "Auto-play first channel on start: ${if (isAutoPlayOnStart) "On" else "Off"}",
                    onClick = { viewModel.setTvAutoPlayOnStart(!isAutoPlayOnStart) },
                    primary = isAutoPlayOnStart
                )
                // The preference is written before the local state changes. apply() saves
                // asynchronously, so the label flips at once while the disk write finishes in the
                // background.
                TvButton(
                    text = "Start SwapnoFlix when the TV turns on: ${if (isAutoStartOnBoot.value) "On" else "Off"}",
                    onClick = {
                        val enabled = !isAutoStartOnBoot.value
                        bootPrefs(context).edit().putBoolean("tv_autostart_on_boot", enabled).apply()
                        isAutoStartOnBoot.value = enabled
                    },
                    primary = isAutoStartOnBoot.value
                )
            }
        }
        item {
            // The count covers unread notes only. For example, 5 notifications with 2 unread give
            // "Notifications (2 unread)".
            TvSettingsSection("Notifications (${notifications.count { !it.isRead }} unread)") {
                if (notifications.isEmpty()) {
                    Text(text = "No notifications", color = TvTokens.textMuted, fontSize = 13.sp)
                }
                notifications.forEach { note ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF141722), RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    ) {
                        // An unread note gets a bullet prefix and bold weight; a read one shows
                        // its plain title at medium weight.
                        Text(
                            text = if (note.isRead) note.title else "● ${note.title}",
                            color = TvTokens.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (note.isRead) FontWeight.Medium else FontWeight.Bold
                        )
                        if (note.message.isNotBlank()) Text(text = note.message, color = TvTokens.textMuted, fontSize = 12.sp)
                    }
                }
            }
        }
        item {
            TvSettingsSection("About") {
                // The busy flag is set before launching, so a second press during a check does
                // nothing. Nothing on this screen clears the flag, so that is left to
                // checkForUpdates.
                TvButton(
                    text = if (isCheckingUpdatesState.value) "Checking for updates..." else "Check for updates",
                    onClick = {
                        if (!isCheckingUpdatesState.value) {
                            isCheckingUpdatesState.value = true
                            scope.launch { checkForUpdates(context, isCheckingUpdatesState, updateCheckStatusState) }
                        }
                    },
                    icon = Icons.Default.SystemUpdate
                )
                // The status text starts empty and is hidden until the check writes a non-blank
                // message.
                if (updateCheckStatusState.value.isNotBlank()) {
                    Text(text = updateCheckStatusState.value, color = TvTokens.textMuted, fontSize = 13.sp)
                }
            }
        }
        item {
            // Logging out only calls onLogout; this screen clears no state of its own.
            TvButton(text = "Log out", onClick = onLogout, icon = Icons.AutoMirrored.Filled.Logout)
        }
    }
}

/**
 * A titled group with 10 dp spacing. The content is emitted straight into this Column, so several
 * children stack under the title with the same spacing.
 */
@Composable
private fun TvSettingsSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text = title, color = TvTokens.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        content()
    }
}
