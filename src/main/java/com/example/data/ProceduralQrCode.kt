package com.example.data

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.floor

/**
 * Draws a scannable QR code of [content]: ZXing encodes it (with a 2-module quiet zone) and each
 * dark module is painted as a square on a white background. Blank content draws only the white
 * square.
 */
@Composable
fun ProceduralQrCode(content: String, modifier: Modifier = Modifier) {
    val matrix = remember(content) {
        runCatching {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
        }.getOrNull()
    }
    Canvas(modifier.aspectRatio(1f).background(Color.White)) {
        if (matrix == null) return@Canvas
        // Whole-pixel modules keep the edges sharp; the code is centred in any leftover space.
        val cell = floor(size.minDimension / matrix.width).coerceAtLeast(1f)
        val origin = Offset((size.width - cell * matrix.width) / 2f, (size.height - cell * matrix.height) / 2f)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) {
                    drawRect(Color.Black, topLeft = origin + Offset(x * cell, y * cell), size = Size(cell, cell))
                }
            }
        }
    }
}
