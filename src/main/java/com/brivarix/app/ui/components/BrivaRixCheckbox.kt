/*
 * Draws an animated checkbox on a Canvas, driven by a single animated fraction. The checked flag
 * becomes a target of 0 or 1, and animateFloatAsState eases a fill value toward it. On each frame
 * the draw lambda reads that value to set the fill alpha, to decide whether the outline shows and
 * to set how far the checkmark has faded in, so all three layers stay in step.
 */
package com.brivarix.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.brivarix.app.ui.theme.BrivaRixAcid
import com.brivarix.app.ui.theme.BrivaRixInk
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

/**
 * Custom-drawn checkbox on a 22 dp canvas. When checked, the rounded box fades into a solid fill
 * and an ink checkmark fades in; when unchecked, only the rounded outline is drawn.
 *
 * When [accented] is `false` the box is tinted with [BrivaRixTextSecondary] instead of
 * [BrivaRixAcid]; the geometry stays the same. Semantics are cleared, so the caller provides them.
 */
@Composable
fun BrivaRixCheckbox(
    checked: Boolean,
    modifier: Modifier = Modifier,
    accented: Boolean = true,
) {
    // Toggling checked while the animation runs retargets it from the current fill value instead
    // of jumping to the new end.
    val target = if (checked) 1f else 0f
    // The animation is a 150 ms tween, and the label only names the animation for tooling.
    val fill by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(150),
        label = "brivarixCheckboxFill",
    )
    // One colour serves both the fill and the outline, so switching accented changes the tint and
    // nothing else.
    val accentedColor = if (accented) BrivaRixAcid else BrivaRixTextSecondary
    // On a 22 dp canvas the corner radius is 22 × 0.28 = 6.16 dp, and the 1 dp inset on each side
    // leaves a 20 dp box, which keeps the 1.6 dp outline stroke inside the canvas.
    Canvas(
        modifier = modifier
            .size(22.dp)
            .clearAndSetSemantics { },
        onDraw = {
            val cornerR = size.minDimension * 0.28f
            val radius = CornerRadius(cornerR, cornerR)
            val inset = 1.dp.toPx()
            val innerSize = Size(size.width - inset * 2, size.height - inset * 2)
            val innerTopLeft = Offset(inset, inset)

            if (fill > 0f) {
                // The fill's alpha follows fill directly. The outline drawn next stays fully
                // opaque for any fill below 1 and disappears only when fill reaches exactly 1, so
                // the two overlap while the animation runs.
                drawRoundRect(
                    color = accentedColor,
                    topLeft = innerTopLeft,
                    size = innerSize,
                    cornerRadius = radius,
                    alpha = fill,
                )
            }
            drawRoundRect(
                color = accentedColor,
                topLeft = innerTopLeft,
                size = innerSize,
                cornerRadius = radius,
                style = Stroke(width = 1.6.dp.toPx()),
                alpha = if (fill < 1f) 1f else 0f,
            )
            if (fill > 0.35f) {
                // The checkmark points use the full canvas size rather than the inset box, so on
                // 22 dp they fall at about (5.3, 11.7), (9.5, 15.8) and (17.2, 6.6) dp.
                val check = Path().apply {
                    moveTo(size.width * 0.24f, size.height * 0.53f)
                    lineTo(size.width * 0.43f, size.height * 0.72f)
                    lineTo(size.width * 0.78f, size.height * 0.30f)
                }
                // The alpha remaps fill from the range 0.35..1 onto 0..1. For example, fill 0.675
                // gives (0.675 − 0.35) / 0.65 = 0.5, and coerceIn clamps any result outside 0..1.
                drawPath(
                    path = check,
                    color = BrivaRixInk,
                    alpha = ((fill - 0.35f) / 0.65f).coerceIn(0f, 1f),
                    style = Stroke(
                        width = 2.2.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        },
    )
}
