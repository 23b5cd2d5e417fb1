package com.almerix.tv.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable
import com.example.data.UserProfile

/**
 * Screen title on the left; search, notifications (with the unread [notificationCount]), the
 * profile chip and a link/logout button on the right. With no [userProfile] the last button
 * offers linking a device; with one it offers logging out. Both call [onLogout].
 */
@Composable
fun TvTopBar(
    title: String,
    onSearch: () -> Unit,
    onNotifications: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit,
    userProfile: UserProfile?,
    notificationCount: Int,
    modifier: Modifier = Modifier
) {
    val profileName = userProfile?.name?.takeIf { it.isNotBlank() } ?: "Guest"
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = TvTokens.TextPrimary,
            fontSize = TvTokens.FontSectionTitle,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        TopBarIcon(Icons.Filled.Search, "Search", onSearch)
        Box {
            TopBarIcon(Icons.Filled.Notifications, "Notifications", onNotifications)
            if (notificationCount > 0) {
                Text(
                    text = if (notificationCount > 9) "9+" else notificationCount.toString(),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(TvTokens.PrimaryRed, CircleShape)
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                )
            }
        }
        Row(
            modifier = Modifier
                .tvFocusable(shape = RoundedCornerShape(TvTokens.RadiusPill), onClick = onProfile)
                .background(TvTokens.SurfaceVariant)
                .padding(start = 6.dp, end = 14.dp, top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(30.dp).background(TvTokens.PrimaryRed, CircleShape), contentAlignment = Alignment.Center) {
                Text(profileName.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Text(profileName, color = TvTokens.TextPrimary, fontSize = TvTokens.FontBody, maxLines = 1)
        }
        if (userProfile == null) {
            TopBarIcon(Icons.Filled.Link, "Link device", onLogout)
        } else {
            TopBarIcon(Icons.AutoMirrored.Filled.Logout, "Logout", onLogout)
        }
    }
}

@Composable
private fun TopBarIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .tvFocusable(shape = CircleShape, onClick = onClick)
            .background(TvTokens.SurfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = description, tint = TvTokens.TextPrimary)
    }
}
