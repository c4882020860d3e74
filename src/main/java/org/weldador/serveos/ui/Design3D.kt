/*
 * Provides the Compose building blocks for the ServeOS screens: a pressable tilting tile, tiles
 * and rows built on it, line-art glyphs drawn on a Canvas, animated or photo backgrounds, and hero
 * cards. QuickTile and NeonServiceTile hand a GlyphIcon to Tile3D as content. GlyphIcon passes a
 * square canvas to drawGlyph, where every coordinate is a fraction of the canvas width. The cloud
 * glyphs share one path builder, cloudPath, which can scale and offset the shape. Colours come
 * from SO and the theme's primary colour, and the animations run on their own Compose transitions
 * with no state shared between functions.
 */
package org.weldador.serveos.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.weldador.serveos.R
import org.weldador.serveos.designsystem.SO

/**
 * Rounded tile that tilts back and shrinks slightly while pressed, over a shadow, a dark gradient
 * fill, a gradient border and a glass highlight. If onClick is null the tile has no clickable
 * modifier, so it never reports a press and stays flat.
 */
@Composable
fun Tile3D(
    size: Dp,
    radius: Dp = 20.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The theme primary colour tints both the shadow and the middle stop of the border.
    val glow = MaterialTheme.colorScheme.primary
    // The same interaction source is handed to clickable further down, so presses on the tile
    // drive the tilt. Clickable gets a null indication, so the tilt is the only press feedback.
    val ix = remember { MutableInteractionSource() }
    val pressed by ix.collectIsPressedAsState()
    // p runs from 0 to 1 over 140 ms on press and back to 0 on release; every transform below
    // scales with it.
    val p by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = tween(140), label = "tilt",
    )
    val shape = RoundedCornerShape(radius)

    Box(
        modifier = Modifier
            .size(size)
            .graphicsLayer {
                // At full press (p = 1) the tile rotates 10 degrees about its horizontal axis and
                // shrinks to 95 %.
                rotationX = p * 10f
                scaleX = 1f - p * 0.05f
                scaleY = 1f - p * 0.05f
                // cameraDistance is in pixels, so it is multiplied by density to keep the
                // perspective about the same across screen densities.
                cameraDistance = 12f * density
            }
            .shadow(12.dp, shape, ambientColor = glow, spotColor = glow)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(SO.`interface`, SO.deep,
                        Color(0xFF081631)),
                ),
            )
            .border(
                1.3.dp,
                Brush.verticalGradient(
                    listOf(
                        SO.cyan.copy(alpha = 0.95f),
                        glow.copy(alpha = 0.5f),
                        SO.light.copy(alpha = 0.25f),
                    ),
                ),
                shape,
            )
            .then(
                if (onClick != null)
                    Modifier.clickable(ix, null, onClick = onClick)
                else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Content is drawn first, so the highlight Box after it lies over the content. The
        // highlight fades from 0x33 alpha at the top to 0x06 at 42 % and then cuts to transparent
        // at 43 %, which gives a hard lower edge.
        content()
        // Faint glass highlight across the top.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x33FFFFFF),
                        0.42f to Color(0x06FFFFFF),
                        0.43f to Color.Transparent,
                    ),
                ),
        )
    }
}

/**
 * Tile with its label underneath. For size 64 the column is 86 dp wide, the tile is 64 dp with 16
 * dp corners, and the glyph is 32 dp.
 */
@Composable
fun QuickTile(label: String, glyph: Glyph, size: Int, onClick: () -> Unit) {
    Column(
        Modifier.width((size + 22).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Tile3D(size.dp, 16.dp, onClick) {
            GlyphIcon(glyph, (size * 0.5f).dp)
        }
        Text(label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * Tile with both glyph and label inside it. The glyph is 38 % of the tile, so size 100 gives 38
 * dp, and the label is held to one line.
 */
@Composable
fun NeonServiceTile(label: String, glyph: Glyph, size: Int, onClick: () -> Unit) {
    Tile3D(size.dp, 18.dp, onClick) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            GlyphIcon(glyph, (size * 0.38f).dp)
            Spacer(Modifier.height(6.dp))
            Text(label, color = Color.White, fontSize = 11.sp,
                 fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}

/**
 * Full-width list row: a glyph, a title with an optional subtitle, and a trailing chevron. The
 * outer vertical padding comes before clip and clickable, so it stays outside the tappable area.
 * The inner padding comes after clickable, so the padded area is also tappable.
 */
@Composable
fun GlassRow(glyph: Glyph, title: String, subtitle: String? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .background(SO.deep.copy(alpha = 0.88f))
            .border(
                1.dp,
                Brush.horizontalGradient(
                    listOf(SO.electric.copy(alpha = 0.7f),
                           SO.light.copy(alpha = 0.2f)),
                ),
                shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(glyph, 22.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) makes the text column take the leftover width, which pushes the chevron to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            subtitle?.let { Text(it, color = SO.textSec, fontSize = 12.sp) }
        }
        GlyphIcon(Glyph.CHEVRON, 16.dp, SO.textSec)
    }
}

// ---------- Canvas vector glyphs ----------

@Composable
fun GlyphIcon(g: Glyph, size: Dp, color: Color = SO.cyan) {
    // The canvas is square, which drawGlyph relies on because it measures both axes by width. The
    // colour defaults to cyan.
    Canvas(Modifier.size(size)) { drawGlyph(g, color) }
}

/**
 * Draws glyph g in colour c, except SUNCLOUD, which uses fixed colours. Positions and sizes are
 * fractions of the width, so on a 100 px canvas o(0.5f, 0.5f) is (50, 50) and strokes are 7.5 px
 * wide. Shapes passed style = st are outlined, and those without it are filled.
 */
private fun DrawScope.drawGlyph(g: Glyph, c: Color) {
    val w = size.width
    val st = Stroke(width = w * 0.075f, cap = StrokeCap.Round)
    fun o(x: Float, y: Float) = Offset(x * w, y * w)
    // Outlined rounded rectangle in width fractions, with corners defaulting to 8 % of the width.
    fun rrect(x: Float, y: Float, ww: Float, hh: Float, r: Float = 0.08f) =
        drawRoundRect(c, o(x, y), Size(ww * w, hh * w),
            CornerRadius(r * w), style = st)

    when (g) {
        // 2×2 grid of 0.34 squares. For example, i = 1, j = 0 gives a square spanning x 0.58 to
        // 0.92 and y 0.08 to 0.42.
        Glyph.APPS -> for (i in 0..1) for (j in 0..1)
            rrect(0.08f + i * 0.5f, 0.08f + j * 0.5f, 0.34f, 0.34f)
        Glyph.WIDGETS -> {
            rrect(0.06f, 0.06f, 0.4f, 0.4f)
            rrect(0.54f, 0.06f, 0.4f, 0.4f)
            rrect(0.06f, 0.54f, 0.88f, 0.4f)
        }
        // The whole group is rotated 45° about the centre. A tall narrow rectangle ends in two
        // lines that meet at a point at y 0.96.
        Glyph.THEMES -> {
            withTransform({ rotate(45f, pivot = o(0.5f, 0.5f)) }) {
                rrect(0.38f, 0.02f, 0.24f, 0.7f, r = 0.05f)
                drawLine(c, o(0.38f, 0.72f), o(0.5f, 0.96f), w * 0.075f, StrokeCap.Round)
                drawLine(c, o(0.62f, 0.72f), o(0.5f, 0.96f), w * 0.075f, StrokeCap.Round)
            }
        }
        // Two concentric rings plus eight thick spokes every 45°, running from radius 0.30w to
        // 0.44w. Screen y grows downward, so i = 2 (90°) draws a spoke straight down from (0.5w,
        // 0.8w) to (0.5w, 0.94w).
        Glyph.SETTINGS -> {
            drawCircle(c, w * 0.15f, o(0.5f, 0.5f), style = st)
            drawCircle(c, w * 0.30f, o(0.5f, 0.5f), style = st)
            for (i in 0 until 8) {
                val a = Math.toRadians(i * 45.0)
                val r1 = w * 0.30f; val r2 = w * 0.44f
                val x1 = w / 2 + Math.cos(a).toFloat() * r1
                val y1 = w / 2 + Math.sin(a).toFloat() * r1
                val x2 = w / 2 + Math.cos(a).toFloat() * r2
                val y2 = w / 2 + Math.sin(a).toFloat() * r2
                drawLine(c, Offset(x1, y1), Offset(x2, y2),
                         w * 0.11f, StrokeCap.Round)
            }
        }
        // One closed outline made of straight segments and two quadratic curves, stroked rather
        // than filled.
        Glyph.PHONE -> {
            val p = Path().apply {
                moveTo(0.26f * w, 0.10f * w); lineTo(0.4f * w, 0.3f * w)
                lineTo(0.32f * w, 0.42f * w)
                quadraticBezierTo(0.44f * w, 0.6f * w, 0.6f * w, 0.7f * w)
                lineTo(0.72f * w, 0.6f * w); lineTo(0.9f * w, 0.74f * w)
                lineTo(0.82f * w, 0.88f * w)
                quadraticBezierTo(0.36f * w, 0.92f * w, 0.12f * w, 0.22f * w)
                close()
            }
            drawPath(p, c, style = st)
        }
        // Rounded bubble whose tail reaches down to (0.2, 0.9). The three filled dots below it sit
        // at x 0.32, 0.50 and 0.68 on the line y 0.43.
        Glyph.MESSAGE -> {
            val p = Path().apply {
                moveTo(0.18f * w, 0.14f * w); lineTo(0.82f * w, 0.14f * w)
                quadraticBezierTo(0.92f * w, 0.14f * w, 0.92f * w, 0.26f * w)
                lineTo(0.92f * w, 0.6f * w)
                quadraticBezierTo(0.92f * w, 0.72f * w, 0.82f * w, 0.72f * w)
                lineTo(0.38f * w, 0.72f * w); lineTo(0.2f * w, 0.90f * w)
                lineTo(0.22f * w, 0.72f * w)
                quadraticBezierTo(0.08f * w, 0.72f * w, 0.08f * w, 0.6f * w)
                lineTo(0.08f * w, 0.26f * w)
                quadraticBezierTo(0.08f * w, 0.14f * w, 0.18f * w, 0.14f * w)
                close()
            }
            drawPath(p, c, style = st)
            for (i in 0..2) drawCircle(c, w * 0.05f, o(0.32f + i * 0.18f, 0.43f))
        }
        // Circle with a vertical oval and three horizontal lines. The lines use the default cap,
        // so they end flat, and the two outer lines are thinner, at 6 % of the width.
        Glyph.GLOBE -> {
            drawCircle(c, w * 0.42f, o(0.5f, 0.5f), style = st)
            drawOval(c, o(0.30f, 0.08f), Size(w * 0.40f, w * 0.84f), style = st)
            drawLine(c, o(0.08f, 0.5f), o(0.92f, 0.5f), w * 0.075f)
            drawLine(c, o(0.16f, 0.30f), o(0.84f, 0.30f), w * 0.06f)
            drawLine(c, o(0.16f, 0.70f), o(0.84f, 0.70f), w * 0.06f)
        }
        // Body rectangle, a smaller tab above it, and a round lens centred slightly below the
        // middle.
        Glyph.CAMERA -> {
            rrect(0.06f, 0.26f, 0.88f, 0.60f, r = 0.10f)
            rrect(0.32f, 0.14f, 0.30f, 0.14f, r = 0.04f)
            drawCircle(c, w * 0.17f, o(0.5f, 0.56f), style = st)
        }
        Glyph.WALLET -> {
            rrect(0.08f, 0.20f, 0.84f, 0.64f, r = 0.10f)
            rrect(0.58f, 0.42f, 0.34f, 0.20f, r = 0.06f)
            drawCircle(c, w * 0.04f, o(0.70f, 0.52f))
        }
        // CLOUD and CLOUDUP share cloudPath at full scale. CLOUDUP adds an arrow whose shaft runs
        // from y 0.70 up to 0.42 and whose two head strokes meet at y 0.40.
        Glyph.CLOUD -> drawPath(cloudPath(w), c, style = st)
        Glyph.CLOUDUP -> {
            drawPath(cloudPath(w), c, style = st)
            drawLine(c, o(0.5f, 0.70f), o(0.5f, 0.42f), w * 0.075f, StrokeCap.Round)
            drawLine(c, o(0.38f, 0.52f), o(0.5f, 0.40f), w * 0.075f, StrokeCap.Round)
            drawLine(c, o(0.62f, 0.52f), o(0.5f, 0.40f), w * 0.075f, StrokeCap.Round)
        }
        // Two pills that overlap between x 0.46 and 0.54, rotated −45° together. The corner radius
        // of 0.13 is half the 0.26 height, so the ends are fully round.
        Glyph.LINK -> {
            withTransform({ rotate(-45f, pivot = o(0.5f, 0.5f)) }) {
                rrect(0.04f, 0.37f, 0.50f, 0.26f, r = 0.13f)
                rrect(0.46f, 0.37f, 0.50f, 0.26f, r = 0.13f)
            }
        }
        // Four-pointed star: each quadratic curve bends toward the middle between the points at
        // top, right, bottom and left. A small filled dot is added at the top right.
        Glyph.SPARKLE -> {
            val p = Path().apply {
                moveTo(0.45f * w, 0.10f * w)
                quadraticBezierTo(0.50f * w, 0.45f * w, 0.82f * w, 0.52f * w)
                quadraticBezierTo(0.50f * w, 0.58f * w, 0.45f * w, 0.94f * w)
                quadraticBezierTo(0.40f * w, 0.58f * w, 0.08f * w, 0.52f * w)
                quadraticBezierTo(0.40f * w, 0.45f * w, 0.45f * w, 0.10f * w)
                close()
            }
            drawPath(p, c, style = st)
            drawCircle(c, w * 0.06f, o(0.84f, 0.16f))
        }
        Glyph.SEARCH -> {
            drawCircle(c, w * 0.28f, o(0.42f, 0.42f), style = st)
            drawLine(c, o(0.63f, 0.63f), o(0.90f, 0.90f), w * 0.09f, StrokeCap.Round)
        }
        // drawArc angles go clockwise from 3 o'clock, so starting at 180° and sweeping 180° traces
        // the upper half of the oval under the head.
        Glyph.USER -> {
            drawCircle(c, w * 0.17f, o(0.5f, 0.33f), style = st)
            drawArc(c, 180f, 180f, false, o(0.18f, 0.58f), Size(w * 0.64f, w * 0.60f), style = st)
        }
        // Two 140° arcs of the same circle, covering 200–340° and 20–160°, leave 40° gaps at the
        // right and left. A short line near the end of each arc marks its direction.
        Glyph.SYNC -> {
            drawArc(c, 200f, 140f, false, o(0.15f, 0.15f), Size(w * 0.70f, w * 0.70f), style = st)
            drawArc(c, 20f, 140f, false, o(0.15f, 0.15f), Size(w * 0.70f, w * 0.70f), style = st)
            drawLine(c, o(0.78f, 0.20f), o(0.80f, 0.36f), w * 0.075f, StrokeCap.Round)
            drawLine(c, o(0.22f, 0.80f), o(0.20f, 0.64f), w * 0.075f, StrokeCap.Round)
        }
        // Three stacked 0.24-tall rectangles, 0.30 apart. Each dot sits at the rectangle's top
        // plus 0.12, its vertical middle: 0.20, 0.50 and 0.80.
        Glyph.SERVER -> {
            for (i in 0..2) {
                rrect(0.10f, 0.08f + i * 0.30f, 0.80f, 0.24f, r = 0.06f)
                drawCircle(c, w * 0.04f, o(0.24f, 0.20f + i * 0.30f))
            }
        }
        // Wide screen with a stand line below it, and a tall rectangle overlapping its lower
        // right.
        Glyph.DEVICES -> {
            rrect(0.06f, 0.14f, 0.62f, 0.46f, r = 0.06f)
            drawLine(c, o(0.24f, 0.74f), o(0.5f, 0.74f), w * 0.075f, StrokeCap.Round)
            rrect(0.62f, 0.34f, 0.32f, 0.56f, r = 0.07f)
        }
        // Right-pointing chevron with its tip at (0.66, 0.5).
        Glyph.CHEVRON -> {
            drawLine(c, o(0.36f, 0.18f), o(0.66f, 0.5f), w * 0.10f, StrokeCap.Round)
            drawLine(c, o(0.66f, 0.5f), o(0.36f, 0.82f), w * 0.10f, StrokeCap.Round)
        }
        // c is ignored here. The sun is filled amber with eight rays from 0.27w to 0.34w around
        // its centre, and a filled pale cloud sits over its lower right.
        Glyph.SUNCLOUD -> {
            drawCircle(Color(0xFFF5C451), w * 0.20f, o(0.38f, 0.36f))
            for (i in 0 until 8) {
                val a = Math.toRadians(i * 45.0)
                drawLine(Color(0xFFF5C451),
                         o(0.38f, 0.36f) + Offset((0.27f * w) * Math.cos(a).toFloat(),
                                                  (0.27f * w) * Math.sin(a).toFloat()),
                         o(0.38f, 0.36f) + Offset((0.34f * w) * Math.cos(a).toFloat(),
                                                  (0.34f * w) * Math.sin(a).toFloat()),
                         w * 0.05f, StrokeCap.Round)
            }
            // The cloud is scaled to 78 % and offset by (0.22, 0.30) width fractions. With no
            // style it is filled, so it covers the part of the sun beneath it.
            drawPath(cloudPath(w, dx = 0.22f, dy = 0.30f, s = 0.78f),
                     Color(0xFFEAF4FF))
        }
    }
}

/**
 * Builds a three-lobed cloud: cubic curves form the left, top and right lobes, and close() adds
 * the flat base at y 0.78. Each unit point is scaled by s, shifted by dx and dy, then multiplied
 * by w. For SUNCLOUD the start x 0.28 maps to (0.22 + 0.28 × 0.78) w = 0.4384 w.
 */
private fun cloudPath(w: Float, dx: Float = 0f, dy: Float = 0f, s: Float = 1f): Path =
    Path().apply {
        fun o(x: Float, y: Float) = Offset((dx + x * s) * w, (dy + y * s) * w)
        moveTo(o(0.28f, 0.78f).x, o(0.28f, 0.78f).y)
        cubicTo(o(0.04f, 0.78f).x, o(0.04f, 0.78f).y,
                o(0.04f, 0.46f).x, o(0.04f, 0.46f).y,
                o(0.27f, 0.47f).x, o(0.27f, 0.47f).y)
        cubicTo(o(0.30f, 0.20f).x, o(0.30f, 0.20f).y,
                o(0.64f, 0.18f).x, o(0.64f, 0.18f).y,
                o(0.70f, 0.42f).x, o(0.70f, 0.42f).y)
        cubicTo(o(0.97f, 0.40f).x, o(0.97f, 0.40f).y,
                o(0.99f, 0.78f).x, o(0.99f, 0.78f).y,
                o(0.73f, 0.78f).x, o(0.73f, 0.78f).y)
        close()
    }

// ---------- Backgrounds ----------

/** Static photo wallpaper. */
@Composable
fun SpaceBackground(darken: Float = 0f) {
    // The midnight fill shows until the photo paints and wherever the cropped image leaves gaps.
    Box(Modifier.fillMaxSize().background(SO.midnight), contentAlignment = Alignment.TopStart) {
        Image(painterResource(R.drawable.space_bg), null, Modifier.fillMaxSize(),
              contentScale = ContentScale.Crop)
        // darken is used as the overlay alpha, so 0.5 dims the photo halfway. At 0 or below no
        // overlay is drawn.
        if (darken > 0f) {
            Box(Modifier.fillMaxSize().background(SO.midnight.copy(alpha = darken)))
        }
    }
}

/** Animated starry sky with a planet horizon. */
@Composable
fun PlanetBackground(parallax: Boolean) {
    // phase swings from 0 to 1 and back, 16 s each way, and only matters when parallax is on.
    val anim = rememberInfiniteTransition(label = "sky")
    val phase by anim.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(16000), RepeatMode.Reverse),
        label = "drift",
    )
    // 80 random stars, each an x fraction, a y fraction within the top 70 % of the height, and a
    // size from 0.5 to 2.1. remember keeps them fixed across recompositions, but a new set is
    // drawn each time the background enters composition.
    val stars = remember {
        List(80) { Triple(Math.random().toFloat(), Math.random().toFloat() * 0.7f,
                          (0.5f + Math.random().toFloat() * 1.6f)) }
    }
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        drawRect(Brush.verticalGradient(listOf(Color(0xFF040B1C), SO.midnight, SO.deep)))
        // Bigger stars are brighter: size 2 gives alpha 0.25 + 0.35 = 0.6 and a radius of density
        // pixels, which is 3 px at density 3.
        for ((x, y, r) in stars) {
            drawCircle(Color.White.copy(alpha = 0.25f + 0.35f * r / 2f),
                       radius = r * density / 2f,
                       center = Offset(x * w, y * h))
        }
        // With parallax on, the planet drifts up to ±2 % of the width; phase 0 shifts it left by
        // 0.02w.
        val shift = if (parallax) (phase - 0.5f) * w * 0.04f else 0f
        val planetCx = w / 2 + shift
        // The centre sits below the bottom edge at 1.18h with radius 1.05w, so only an arc of the
        // disc rises into view. On a 1000 × 2000 px screen its top is at y 1310.
        val planetCy = h * 1.18f
        val rad = w * 1.05f
        // Glow halo 12 % larger than the planet: transparent at its centre and rim, electric blue
        // between. It is drawn before the planet disc so only the ring outside the disc stays
        // visible.
        drawCircle(Brush.radialGradient(
                       listOf(Color.Transparent, SO.electric.copy(alpha = 0.55f), Color.Transparent),
                       center = Offset(planetCx, planetCy), radius = rad * 1.12f),
                   radius = rad * 1.12f, center = Offset(planetCx, planetCy))
        // The gradient centre is raised by 0.2 × radius, so the lighter blue sits toward the top
        // of the planet.
        drawCircle(Brush.radialGradient(
                       listOf(Color(0xFF0B2A5C), Color(0xFF061633), Color(0xFF020814)),
                       center = Offset(planetCx, planetCy - rad * 0.20f), radius = rad),
                   radius = rad, center = Offset(planetCx, planetCy))
    }
}

/**
 * When subtitle is non-null it replaces the small letter-spaced title line under the wordmark.
 */
@Composable
fun ServeOSHeader(title: String = "EXAMPLE LABS", subtitle: String? = null) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Serve", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("OS", color = SO.light, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        }
        if (subtitle != null) {
            Text(subtitle, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Text(title, color = SO.textSec, fontSize = 10.sp, letterSpacing = 4.sp)
        }
    }
}

@Composable
fun AiHeroCard(onClick: () -> Unit) {
    val glow = MaterialTheme.colorScheme.primary
    val orb = rememberInfiniteTransition(label = "orb")
    // The orb pulses between 85 % and full scale every 1.6 s each way.
    val p by orb.animateFloat(0.85f, 1f,
        infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "p")
    val shape = RoundedCornerShape(22.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .shadow(18.dp, shape, ambientColor = glow, spotColor = SO.cyan)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(SO.`interface`, SO.deep)))
            .border(1.6.dp, Brush.horizontalGradient(listOf(SO.cyan, glow.copy(alpha = 0.4f))), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Scaling in graphicsLayer changes only drawing, so the 54 dp layout slot stays the same
        // while the orb pulses.
        Box(Modifier.size(54.dp).graphicsLayer { scaleX = p; scaleY = p },
            contentAlignment = Alignment.Center) {
            // Outer ring: a 2 dp sweep-gradient border that starts and ends in cyan, so it shows
            // no seam.
            Box(Modifier.size(54.dp).clip(CircleShape)
                .border(2.dp, Brush.sweepGradient(
                    listOf(SO.cyan, Color(0xFF8957FF), SO.cyan)), CircleShape))
            // Inner 40 dp core with a radial gradient from white at the centre to deep violet at
            // the edge.
            Box(Modifier.size(40.dp).clip(CircleShape)
                .background(Brush.radialGradient(
                    listOf(Color.White, SO.light, glow, Color(0xFF3B1FA6)))))
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text("ServeAI", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("How can I help you today?", color = SO.textSec, fontSize = 14.sp)
        }
    }
}

@Composable
fun CloudHero() {
    val anim = rememberInfiniteTransition(label = "cloud")
    // k swings between 0.55 and 1 every 1.8 s each way.
    val k by anim.animateFloat(0.55f, 1f,
        infiniteRepeatable(tween(1800), RepeatMode.Reverse), label = "g")
    Box(Modifier.size(width = 220.dp, height = 150.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The glow alpha is 0.45 × k, so it varies from about 0.25 to 0.45. Its radius is 55 %
            // of the box width, 121 dp for the 220 dp box.
            drawCircle(Brush.radialGradient(listOf(
                SO.electric.copy(alpha = 0.45f * k), Color.Transparent)),
                radius = size.width * 0.55f, center = center)
        }
        // The 150 dp glyph fills the box height and is centred over the glow.
        GlyphIcon(Glyph.CLOUDUP, 150.dp, SO.light)
    }
}
