package com.brivarix.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Background: near-black ink. */
val BrivaRixInk = Color(0xFF0E1116)

/** Raised surfaces. */
val BrivaRixSurface = Color(0xFF171B22)

/** Borders, dividers and empty chart rings. */
val BrivaRixLine = Color(0xFF2C333D)

/** The accent: selected tabs, progress, checked boxes (dark ink reads on it). */
val BrivaRixAcid = Color(0xFFC6F432)

val BrivaRixTextPrimary = Color(0xFFF2F4F7)
val BrivaRixTextSecondary = Color(0xFF9AA4B2)
val BrivaRixGreen = Color(0xFF3DDC84)
val BrivaRixAmber = Color(0xFFFFB020)
val BrivaRixRed = Color(0xFFFF5A5F)
val BrivaRixCyan = Color(0xFF35C7E8)

private val colors = darkColorScheme(
    primary = BrivaRixAcid,
    onPrimary = BrivaRixInk,
    secondary = BrivaRixCyan,
    onSecondary = BrivaRixInk,
    error = BrivaRixRed,
    onError = BrivaRixInk,
    background = BrivaRixInk,
    onBackground = BrivaRixTextPrimary,
    surface = BrivaRixSurface,
    onSurface = BrivaRixTextPrimary,
    surfaceVariant = BrivaRixLine,
    onSurfaceVariant = BrivaRixTextSecondary,
    outline = BrivaRixLine,
)

/** The app's MaterialTheme: a dark scheme with an acid accent. */
@Composable
fun BrivaRixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(medium = RoundedCornerShape(12.dp)),
        content = content,
    )
}
