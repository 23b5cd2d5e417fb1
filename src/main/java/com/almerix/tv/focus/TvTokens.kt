/*
 * Holds one Compose-observable theme name plus the fixed design constants for the TV UI. setTheme
 * maps incoming labels to one of four canonical names. Each theme-dependent color is a getter that
 * switches on that name on every read, so composables that read it recompose after a theme change.
 * Accent colors, focus scale, margins, radii, spacing and font sizes are plain values shared by
 * all themes.
 */
package com.almerix.tv.focus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Android TV color, spacing, and focus tokens.
 */
object TvTokens {
	/**
	 * Snapshot state: any composable that reads a getter depending on this during composition is
	 * recomposed when it changes; the default matches the else branches below.
	 */
	var currentThemeName by mutableStateOf("Cinema Dark")

	fun setTheme(theme: String) {
		// Unknown labels fall back to the default, e.g. "Light Mode" becomes "Light" while "Sepia"
		// becomes "Cinema Dark".
		currentThemeName = when (theme) {
			"Light", "Light Mode" -> "Light"
			"OLED Black", "OLED Pure Black" -> "OLED Black"
			"Midnight Navy" -> "Midnight Navy"
			else -> "Cinema Dark"
		}
	}

	/**
	 * Only "Light" counts as light, so the two-way tokens below give their dark values for the
	 * other three themes.
	 */
	val isLight: Boolean
		get() = currentThemeName == "Light"

	// Primary Accents
	val PrimaryRed = Color(0xFFE50914)
	val PrimaryRedGlow = Color(0x66E50914)
	val RedAccent = Color(0xFFFF2B36)
	val BorderFocused = Color(0xFFE50914)
	val GoldRating = Color(0xFFFFC107)
	val LiveBadge = Color(0xFFE50914)

	// Base Backgrounds
	val Background: Color
		get() = when (currentThemeName) {
			"Light" -> Color(0xFFF3F4F6)
			"OLED Black" -> Color(0xFF000000)
			"Midnight Navy" -> Color(0xFF070A14)
			else -> Color(0xFF05060A)
		}

	val Surface: Color
		get() = when (currentThemeName) {
			"Light" -> Color(0xFFFFFFFF)
			"OLED Black" -> Color(0xFF080808)
			"Midnight Navy" -> Color(0xFF0D1222)
			else -> Color(0xFF0E1017)
		}

	val SurfaceVariant: Color
		get() = when (currentThemeName) {
			"Light" -> Color(0xFFE5E7EB)
			"OLED Black" -> Color(0xFF101010)
			"Midnight Navy" -> Color(0xFF121930)
			else -> Color(0xFF161922)
		}

	val CardBackground: Color
		get() = when (currentThemeName) {
			"Light" -> Color(0xFFFFFFFF)
			"OLED Black" -> Color(0xFF121212)
			"Midnight Navy" -> Color(0xFF161F38)
			else -> Color(0xFF141724)
		}

	val CardOverlay: Color
		get() = if (isLight) Color(0x66000000) else Color(0xCC000000)

	// Text Accents
	val TextPrimary: Color
		get() = Color(if (isLight) 0xFF0F172A else 0xFFFFFFFF)

	val TextSecondary: Color
		get() = Color(if (isLight) 0xFF334155 else 0xFFD1D5DB)

	val TextMuted: Color
		get() = Color(if (isLight) 0xFF64748B else 0xFF9CA3AF)

	val BorderSubtle: Color
		get() = Color(if (isLight) 0x1F000000 else 0x26FFFFFF)

	val ScaleFocused = 1.06f
	val ScaleUnfocused = 1.0f
	val BorderWidthFocused = 3.dp

	val SafeMarginHorizontal = 48.dp
	val SafeMarginVertical = 28.dp

	val RadiusCard = 12.dp
	val RadiusPill = 24.dp
	val RadiusHero = 16.dp
	val RadiusDialog = 16.dp

	val SpaceXs = 6.dp
	val SpaceSm = 12.dp
	val SpaceMd = 20.dp
	val SpaceLg = 32.dp
	val SpaceXl = 48.dp

	val FontHeroTitle = 36.sp
	val FontSectionTitle = 22.sp
	val FontCardTitle = 15.sp
	val FontBody = 14.sp
	val FontCaption = 12.sp
	val FontBadge = 11.sp

	// Lowercase names the callers read; each reaches the same value as its PascalCase token.
	@JvmName("isLightFn") fun isLight() = isLight
	/**
	 * Background and background would both compile to getBackground(), and likewise for the
	 * others, so these getters get distinct JVM names.
	 */
	@get:JvmName("lcBackground") val background get() = Background
	@get:JvmName("lcSurface") val surface get() = Surface
	@get:JvmName("lcTextPrimary") val textPrimary get() = TextPrimary
	@get:JvmName("lcTextSecondary") val textSecondary get() = TextSecondary
	@get:JvmName("lcTextMuted") val textMuted get() = TextMuted
}
