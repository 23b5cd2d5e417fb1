/*
 * Turns any composable into a TV focus target that grows, gets an outline and can cast a tinted
 * shadow while focused, and that runs onClick from a select or Enter key or from a tap. Focus and
 * press state come from the shared interaction source that the focusable modifier feeds, and they
 * drive the animated scale, the elevation, the border and the drawing order. A remembered flag
 * links the focus callback and the key handler, so a click needs both the key down and the key up
 * on this element. The requester is placed before focusable so that it attaches to this focus
 * target.
 */
package com.almerix.tv.focus

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
fun Modifier.tvFocusable(
    source: MutableInteractionSource = remember { MutableInteractionSource() },
    requester: FocusRequester? = null,
    shape: Shape = RoundedCornerShape(TvTokens.RadiusCard),
    scale: Float = TvTokens.ScaleFocused,
    focusedColor: Color = TvTokens.PrimaryRed,
    unfocusedColor: Color = Color.Transparent,
    focusedBorderWidth: Dp = TvTokens.BorderWidthFocused,
    unfocusedBorderWidth: Dp = 0.dp,
    elevationEnabled: Boolean = false,
    onClick: (() -> Unit)? = null,
    onFocusChanged: ((Boolean) -> Unit)? = null
): Modifier {
    val isFocused by source.collectIsFocusedAsState()
    val isPressed by source.collectIsPressedAsState()

    // Spring: dampingRatio = 0.5f, stiffness = 400f
    val targetScale = when {
        // A press shrinks the focused size by 2%. For example, a scale of 1.1 gives a target of
        // 1.078, and the spring animates toward whichever target is current.
        isPressed -> scale * 0.98f
        isFocused -> scale
        else -> TvTokens.ScaleUnfocused
    }
    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 400f
        ),
        label = "tv_focus_scale"
    )

    // Glow elevation while focused
    val animatedElevation by animateFloatAsState(
        targetValue = if (isFocused && elevationEnabled) 8f else 0f,
        label = "tv_focus_elevation"
    )
    
    // Light themes use a fixed translucent shadow tint, and dark themes use the token glow colour.
    val glowColor = if (TvTokens.isLight) Color(0x33E50914) else TvTokens.PrimaryRedGlow

    // Hardware button state tracking: a click fires only if the key went down on this element
    var centerKeyPressedHere by remember { mutableStateOf(false) }

    return this
        .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
        .onFocusChanged {
            if (!it.isFocused) {
                // Clearing the flag when focus is lost stops a key that was pressed here and
                // released after focus moved from clicking this element.
                centerKeyPressedHere = false
            }
            onFocusChanged?.invoke(it.isFocused)
        }
        .onKeyEvent { keyEvent ->
            var handled = false
            // Only these keys count as select. Every other key returns false, so D-pad navigation
            // passes through to the focus system.
            val isEnterKey = keyEvent.key == Key.DirectionCenter || 
                             keyEvent.key == Key.Enter || 
                             keyEvent.key == Key.NumPadEnter
            
            if (isEnterKey && onClick != null) {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Auto-repeat key downs are consumed, but they don't set the flag again.
                    if (keyEvent.nativeKeyEvent.repeatCount == 0) {
                        centerKeyPressedHere = true
                    }
                    handled = true
                } else if (keyEvent.type == KeyEventType.KeyUp) {
                    // A key up without a matching key down here is consumed without a click. An
                    // example is the end of a press that began on another element.
                    if (centerKeyPressedHere) {
                        centerKeyPressedHere = false
                        onClick()
                    }
                    handled = true
                }
            }
            handled
        }
        .then(
            if (onClick != null) {
                // Keying on onClick restarts tap detection whenever a new lambda is passed in.
                Modifier.pointerInput(onClick) {
                    detectTapGestures(onTap = { onClick() })
                }
            } else {
                Modifier
            }
        )
        .focusable(interactionSource = source)
        .graphicsLayer {
            scaleX = animatedScale
            scaleY = animatedScale
            // Subtle glow elevation
            if (elevationEnabled && isFocused) {
                // The shadow drops to zero as soon as focus leaves, so only its rise is animated.
                shadowElevation = animatedElevation
                ambientShadowColor = glowColor
                spotShadowColor = glowColor
            } else {
                shadowElevation = 0f
            }
            // The shape outlines the shadow. Clipping stays off in the layer, and the clip is
            // applied last in the chain, after the border.
            this.shape = shape
            clip = false
        }
        .zIndex(if (isFocused) 10f else 1f)
        .border(
            BorderStroke(
                if (isFocused) focusedBorderWidth else unfocusedBorderWidth,
                if (isFocused) focusedColor else unfocusedColor
            ),
            shape
        )
        .clip(shape)
}
