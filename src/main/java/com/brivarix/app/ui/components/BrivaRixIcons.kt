/*
 * Draws a set of outline icons with Compose Canvas, each one a composable that sizes a square
 * canvas to iconSize and places paths, rectangles, arcs and circles at fixed fractions of that
 * size so the shape scales as a whole. Every shape is drawn with the Stroke from strokeOf, so
 * nothing is filled, and the stroke width is its own Dp that does not grow with iconSize. No state
 * is shared between the icons.
 */
package com.brivarix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 커스텀 라인 아이콘 세트
 *
 * 모든 아이콘은 선 굵기가 일정하고 끝 모양이 둥근 라인 스타일.
 */

private fun DrawScope.strokeOf(width: Dp) =
    Stroke(width = width.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)

// ─── 홈 — 지붕 + 직사각 문틀 ──────────────────────────────────
@Composable
fun HomeIcon(color: Color, modifier: Modifier = Modifier, iconSize: Dp = 24.dp, strokeWidth: Dp = 2.dp) {
    Canvas(modifier.size(iconSize)) {
        // Width and height both come from iconSize rather than the measured canvas, so every
        // fraction below assumes a square.
        val w = iconSize.toPx()
        val h = iconSize.toPx()
        val sw = strokeOf(strokeWidth)
        // 지붕
        val roof = Path().apply {
            // With a 24 px icon, the peak is at (12, 2.88) and the eaves end at y = 12, just below
            // the body's top edge at 11.52, so the roof and walls overlap.
            moveTo(w * 0.1f, h * 0.5f)
            lineTo(w * 0.5f, h * 0.12f)
            lineTo(w * 0.9f, h * 0.5f)
        }
        drawPath(roof, color = color, style = sw)
        // 본체
        drawRect(
            color = color,
            topLeft = Offset(w * 0.22f, h * 0.48f),
            size = Size(w * 0.56f, h * 0.40f),
            style = sw
        )
    }
}

// ─── 활동 — 심박 파형 ─────────────────────────────────────────
@Composable
fun ActivityIcon(color: Color, modifier: Modifier = Modifier, iconSize: Dp = 24.dp, strokeWidth: Dp = 2.dp) {
    Canvas(modifier.size(iconSize)) {
        val w = iconSize.toPx()
        val h = iconSize.toPx()
        val sw = strokeOf(strokeWidth)
        val path = Path().apply {
            // A flat baseline at 0.55h rises to a spike at 0.20h, drops to 0.80h, then returns to
            // the baseline before running to the right edge.
            moveTo(w * 0.05f, h * 0.55f)
            lineTo(w * 0.32f, h * 0.55f)
            lineTo(w * 0.45f, h * 0.20f)
            lineTo(w * 0.58f, h * 0.80f)
            lineTo(w * 0.70f, h * 0.55f)
            lineTo(w * 0.95f, h * 0.55f)
        }
        drawPath(path, color = color, style = sw)
    }
}

// ─── 복원 — 원형 화살표 ────────────────────────────────────────
@Composable
fun RestoreIcon(color: Color, modifier: Modifier = Modifier, iconSize: Dp = 24.dp, strokeWidth: Dp = 2.dp) {
    Canvas(modifier.size(iconSize)) {
        val w = iconSize.toPx()
        val h = iconSize.toPx()
        val sw = strokeOf(strokeWidth)
        // Angles start at 3 o'clock and run clockwise, so -230° equals 130° (lower left) and the
        // 260° sweep ends at 30° (lower right), leaving a 100° gap at the bottom.
        drawArc(
            color = color,
            startAngle = -230f,
            sweepAngle = 260f,
            useCenter = false,
            topLeft = Offset(w * 0.12f, h * 0.12f),
            size = Size(w * 0.76f, h * 0.76f),
            style = sw
        )
        // An L-shaped mark that starts at the top-left corner of the arc's bounding box, runs down
        // 0.2h, then right 0.2w.
        val arrow = Path().apply {
            moveTo(w * 0.12f, h * 0.12f)
            lineTo(w * 0.12f, h * 0.32f)
            lineTo(w * 0.32f, h * 0.32f)
        }
        drawPath(arrow, color = color, style = sw)
    }
}

// ─── 설정 — 기어 ───────────────────────────────────────────────
@Composable
fun SettingsIcon(color: Color, modifier: Modifier = Modifier, iconSize: Dp = 24.dp, strokeWidth: Dp = 2.dp) {
    Canvas(modifier.size(iconSize)) {
        val w = iconSize.toPx()
        val h = iconSize.toPx()
        val sw = strokeOf(strokeWidth)
        // 내륜
        drawCircle(color, radius = w * 0.14f, center = Offset(w * 0.5f, h * 0.5f), style = sw)
        // 외륜
        val ringR = w * 0.38f
        drawCircle(
            color, radius = ringR, center = Offset(w * 0.5f, h * 0.5f),
            style = sw
        )
    }
}

// ─── 체크 원 ───────────────────────────────────────────────────
@Composable
fun CheckCircleIcon(
    color: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 56.dp,
    strokeWidth: Dp = 3.dp,
    checked: Boolean = true
) {
    Canvas(modifier.size(iconSize)) {
        val w = iconSize.toPx()
        val h = iconSize.toPx()
        val sw = strokeOf(strokeWidth)
        drawCircle(
            color,
            radius = w * 0.46f,
            center = Offset(w * 0.5f, h * 0.5f),
            style = sw
        )
        // When checked is false, only the ring is drawn.
        if (checked) {
            val check = Path().apply {
                moveTo(w * 0.30f, h * 0.52f)
                lineTo(w * 0.45f, h * 0.68f)
                lineTo(w * 0.72f, h * 0.34f)
            }
            drawPath(check, color = color, style = sw)
        }
    }
}

// ─── USB 드라이브 ──────────────────────────────────────────────
@Composable
fun UsbDriveIcon(color: Color, modifier: Modifier = Modifier, iconSize: Dp = 32.dp, strokeWidth: Dp = 2.dp) {
    Canvas(modifier.size(iconSize)) {
        val w = iconSize.toPx()
        val h = iconSize.toPx()
        val sw = strokeOf(strokeWidth)
        // 본체
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.2f, h * 0.15f),
            size = Size(w * 0.6f, h * 0.7f),
            cornerRadius = CornerRadius(w * 0.08f, w * 0.08f),
            style = sw
        )
        // 커넥터
        drawRect(
            color = color,
            topLeft = Offset(w * 0.38f, h * 0.0f),
            size = Size(w * 0.24f, h * 0.18f),
            style = sw
        )
    }
}
