/*
 * Draws a full-width, tinted and outlined header with the brand logo at the start and an optional
 * one-line label at the end. The screen width picks a window width class, and the class picks
 * min/max bounds. The logo width, a fixed share of the space inside the header, is clamped to
 * those bounds. The logo's height follows from the painter's intrinsic aspect ratio, or from a
 * fallback ratio.
 */
package com.brivarix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivarix.app.R
import com.brivarix.app.ui.theme.BrivaRixAcid
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

/** Fallback aspect if [painterResource] intrinsic size is missing (wide strip). */
private const val BRAND_LOGO_FALLBACK_ASPECT_RATIO = 3.4f

/** Share of the header width used for the logo, before clamping to the window-class bounds. */
private const val LOGO_WIDTH_FRACTION = 0.42f

/**
 * Reusable screen header with the brand logomark on the start and an optional secondary label on the end.
 *
 * The logo keeps its natural proportions and is width-bounded by window class.
 *
 * @param secondaryLabel Optional trailing text, ellipsized on a single line. `null` omits the label row slot.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun ScreenHeader(
    secondaryLabel: String? = null,
    modifier: Modifier = Modifier,
) {
    val shape = MaterialTheme.shapes.medium
    // Clip comes before background so the tint follows the rounded shape, and padding comes last
    // so it insets the content inside the border.
    Box(
        modifier =
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BrivaRixAcid.copy(alpha = 0.14f))
            .border(1.dp, BrivaRixAcid.copy(alpha = 0.32f), shape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Bounds follow the whole screen width, while the share is taken of this box's
            // maxWidth: on a 360dp screen (COMPACT) a full-width header has 328dp inside its
            // padding, and 328 × 0.42 ≈ 137.8dp is clamped to 132dp.
            val screenWidth = LocalConfiguration.current.screenWidthDp.dp
            val windowClass = screenWidth.windowWidthClassFor()
            val (minLogoWidth, maxLogoWidth) = windowClass.logoWidthBoundsFor()
            val logoWidth = (maxWidth * LOGO_WIDTH_FRACTION).coerceIn(minLogoWidth, maxLogoWidth)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val logoPainter = painterResource(R.drawable.brivarix_header_logo)
                val intrinsic = logoPainter.intrinsicSize
                // A missing size with NaN components fails both comparisons, as do zero sides, so
                // the fallback ratio is used.
                val aspectRatio =
                    if (intrinsic.width > 0f && intrinsic.height > 0f) {
                        intrinsic.width / intrinsic.height
                    } else {
                        BRAND_LOGO_FALLBACK_ASPECT_RATIO
                    }
                // Height follows from the fixed width and the ratio: 132dp at the 3.4 fallback
                // gives about 38.8dp. Fit scales the drawing into that box without cropping.
                Image(
                    painter = logoPainter,
                    contentDescription = stringResource(R.string.home_brand),
                    modifier = Modifier.width(logoWidth).aspectRatio(aspectRatio),
                    contentScale = ContentScale.Fit,
                )
                // Copying to a local lets the null check smart-cast it. With no label,
                // SpaceBetween leaves the logo alone at the start.
                val label = secondaryLabel
                if (label != null) {
                    // weight(1f) gives the label only the width left beside the logo, so a long
                    // label ellipsizes instead of pushing the logo. End alignment keeps short text
                    // against the end edge.
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = BrivaRixTextSecondary,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * The comparisons are strict, so exactly 600dp is MEDIUM and exactly 840dp is EXPANDED.
 */
private fun Dp.windowWidthClassFor(): WindowWidthClass =
    when {
        this < 600.dp -> WindowWidthClass.COMPACT
        this < 840.dp -> WindowWidthClass.MEDIUM
        else -> WindowWidthClass.EXPANDED
    }

/** Min / max logo width (`dp`) for each window width class. */
private fun WindowWidthClass.logoWidthBoundsFor(): Pair<Dp, Dp> =
    when (this) {
        WindowWidthClass.COMPACT -> 96.dp to 132.dp
        WindowWidthClass.MEDIUM -> 132.dp to 160.dp
        WindowWidthClass.EXPANDED -> 148.dp to 176.dp
    }
