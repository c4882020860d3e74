package org.weldador.serveos.startup

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import org.weldador.serveos.designsystem.SO

/**
 * The ServeOS mark: a glow, an outer ring, an optional rotating
 * highlight arc and an S-stroke, all scaled to the canvas.
 */
@Composable
fun ServeOSLogo(
    modifier: Modifier,
    alpha: Float,
    progress: Float,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h / 2f
        // Geometry is laid out for a 108-unit square; a 216 px canvas gives s = 2, so the ring
        // radius is 24 * 2 * 1.9 = 91.2 px.
        val s = size.minDimension / SPEC_LOGO_SIZE

        // Soft glow behind the mark.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(SO.electric.copy(alpha = 0.6f * alpha), Color.Transparent),
                center = Offset(cx, cy),
                radius = size.minDimension * 0.7f,
            ),
            radius = size.minDimension * 0.7f,
            center = Offset(cx, cy),
        )

        // --- Outer ring.
        drawCircle(
            color = SO.electric,
            radius = 24f * s * 1.9f,
            center = Offset(cx, cy),
            style = Stroke(width = 3f * s * 1.4f),
        )

        // --- Inner arc (the bright catchlight). ----------------------
        // A 70° arc starting at the top, rotated by the progress.
        if (progress in 0f..1f) {
            val rot = 360f * progress
            // DrawScope rotation pivots on the canvas centre by default, so the arc spins about
            // (cx, cy); progress 0.25 turns it 90°.
            rotate(rot) {
                drawArc(
                    brush = Brush.sweepGradient(
                        colors = listOf(Color.Transparent, SO.light, Color.White),
                        center = Offset(cx, cy),
                    ),
                    startAngle = -90f,
                    sweepAngle = 70f,
                    useCenter = false,
                    topLeft = Offset(cx - 24f * s * 1.9f, cy - 24f * s * 1.9f),
                    size = Size(48f * s * 1.9f, 48f * s * 1.9f),
                    style = Stroke(width = 5f * s * 1.4f, cap = StrokeCap.Round),
                )
            }
        }

        // --- The S-stroke:
        //  M66 40 C62 36 57 35 52 35 C45 35 40 39 40 45
        //  C40 51 45 53 52 55 C59 57 66 59 66 66
        //  C66 72 60 76 53 76 C47 76 42 74 38 70
        //
        // Path units are scaled by 1.4x and offset so that unit 54
        // lands on (cx, cy).
        val originX = cx - 54f * s * 1.4f
        // x(54) = originX + 1.4 * s * 54 = cx; with s = 1, unit 66 lands 16.8 px right of centre.
        val originY = cy - 54f * s * 1.4f
        fun x(v: Float) = originX + 1.4f * s * v
        fun y(v: Float) = originY + 1.4f * s * v
        val strokePath = Path().apply {
            moveTo(x(66f), y(40f))
            cubicTo(x(62f), y(36f), x(57f), y(35f), x(52f), y(35f))
            cubicTo(x(45f), y(35f), x(40f), y(39f), x(40f), y(45f))
            cubicTo(x(40f), y(51f), x(45f), y(53f), x(52f), y(55f))
            cubicTo(x(59f), y(57f), x(66f), y(59f), x(66f), y(66f))
            cubicTo(x(66f), y(72f), x(60f), y(76f), x(53f), y(76f))
            cubicTo(x(47f), y(76f), x(42f), y(74f), x(38f), y(70f))
        }

        // Light-to-white gradient stroke.
        drawPath(
            path = strokePath,
            brush = Brush.linearGradient(
                colors = listOf(
                    SO.light,
                    Color.White,
                ),
            ),
            style = Stroke(
                width = s * 1.4f * 7f,
                cap = StrokeCap.Round,
            ),
        )
    }
}

// ---- Serve Aurora mark -----------------------

/**
 * Three arched bands, with a white highlight band centred at
 * [shimmer] (a fraction of the width) while it lies in 0..1.
 */
@Composable
fun WeldaDorMark(
    modifier: Modifier,
    shimmer: Float,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Band i ends at (0.9 - 0.12 * i) * h, so 0.9h, 0.78h and 0.66h.
        for (i in 0 until 3) {
            val path = Path()
            val band = i.toFloat()
            val endY = (0.9f - 0.12f * band) * h
            path.moveTo(0.05f * w, endY)
            // The control point sits above the canvas, but the curve's apex is halfway between it
            // and endY: 0.4h for band 0 and 0.18h for band 2, so each arch stays inside.
            path.quadraticBezierTo(0.5f * w, (-0.1f - 0.1f * band) * h, 0.95f * w, endY)
            // Stroke widths are 4, 3 and 2 dp, so the lowest band is the thickest.
            drawPath(
                path = path,
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        SO.electric.copy(alpha = 0.3f),
                        SO.light,
                        SO.electric.copy(alpha = 0.3f),
                    ),
                ),
                style = Stroke(
                    width = (4f - band) * density,
                    cap = StrokeCap.Round,
                ),
            )
        }
        // Outside 0..1 no highlight is drawn.
        if (shimmer in 0f..1f) {
            val center = w * shimmer
            val halfWidth = w * 0.15f
            // The rect fills the whole canvas; the gradient clamps to transparent outside center ±
            // 15% of the width, so only a band 30% wide shows.
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.55f),
                        Color.Transparent,
                    ),
                    startX = center - halfWidth,
                    endX = center + halfWidth,
                ),
            )
        }
    }
}

// Reference size the logo geometry is laid out against.
private const val SPEC_LOGO_SIZE = 108f
