package com.example.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AddToHomeScreen
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Typography
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Neon accents used by the shell's pairing alert. */
val NeonPrimary = Color(0xFFFF2B36)
val NeonSecondary = Color(0xFF00E5FF)

object NeonIcons {
    /** A phone with an arrow: shown when a phone pairs with the TV. */
    val AddMobile: ImageVector get() = Icons.AutoMirrored.Filled.AddToHomeScreen
    val Bolt: ImageVector get() = Icons.Filled.Bolt
}

/** Material 3 type scale with a bolder, tighter title style for TV alerts. */
val StremTypography = Typography(
    titleSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp, letterSpacing = 0.1.sp)
)

/**
 * Neumorphic "raised" surface: a soft drop shadow under a rounded card whose fill brightens
 * slightly toward the top-left, as if lit from there.
 */
fun Modifier.neuRaised(cornerRadius: Dp, surfaceColor: Color): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    return this
        .shadow(elevation = 12.dp, shape = shape, ambientColor = Color.Black, spotColor = Color.Black)
        .background(Brush.linearGradient(listOf(lerp(surfaceColor, Color.White, 0.08f), surfaceColor)), shape)
}
