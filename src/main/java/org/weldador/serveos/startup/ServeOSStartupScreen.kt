/*
 * Plays a timed startup animation and calls onFinished when the animation ends or when the screen
 * is tapped. One Animatable moves progress t from 0 to 1 over a duration picked from the style.
 * Every drawing composable derives its own fade, reveal, ring and bar values from t through seg,
 * which maps one window of that timeline onto 0..1. Infinite transitions add pulse, shimmer and a
 * bar highlight on top, and these are applied only in the standard style.
 */
package org.weldador.serveos.startup

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.weldador.serveos.designsystem.SO

/**
 * Maps p linearly so that a gives 0 and b gives 1, clamped outside that window; for example
 * seg(0.5f, 0.45f, 0.55f) is 0.5.
 */
private fun seg(p: Float, a: Float, b: Float) = ((p - a) / (b - a)).coerceIn(0f, 1f)

/**
 * ServeOS startup animation: logo, loading bar and status text,
 * with configurable style, duration, sound and optional branding.
 */
@Composable
fun ServeOSStartupScreen(
    cfg: ServeOSStartupSettings,
    quick: Boolean,
    onFinished: () -> Unit,
) {
    // Quick mode overrides the configured style, so it always takes the static branch below.
    val style = if (quick) "static" else cfg.style
    // Any style string other than static or reduced gets the configured duration, clamped to
    // 2500..9000 ms; a setting of 12000 becomes 9000 and 1000 becomes 2500.
    val total = when {
        quick -> 900
        style == "static" -> 1600
        style == "reduced" -> 2600
        else -> cfg.durationMs.coerceIn(2500, 9000)
    }
    // This is the only clock for the timeline, and remember keeps it across recompositions.
    val p = remember { Animatable(0f) }

    // Runs once when the screen enters composition: the chime starts first, then animateTo
    // suspends for the whole duration, so onFinished here runs only after t reaches 1.
    LaunchedEffect(Unit) {
        if (cfg.sound && !quick) playChime()
        p.animateTo(1f, tween(total, easing = LinearEasing))
        onFinished()
    }

    // Reading p.value makes this composable recompose on every animation frame.
    val t = p.value
    // gentle overall fade over the final stretch
    val dim = if (t > 0.9f) 1f - seg(t, 0.9f, 1f) else 1f

    // A tap calls onFinished directly, without stopping the animation coroutine.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = dim }
            .background(SO.midnight)
            .pointerInput(Unit) { detectTapGestures { onFinished() } },
        contentAlignment = Alignment.Center,
    ) {
        // atmosphere
        AtmosphereGlow(t = if (style != "static") seg(t, 0f, 0.2f) else 1f)
        // Particles appear only in the standard style; reduced keeps the glow but not the
        // particles.
        if (style == "standard") Particles(t)

        // In quick mode the tagline alpha stays 0, so only the logo and word fade in over the
        // first quarter.
        if (style == "static") {
            // Just the logo, the ServeOS word and the tagline.
            LogoBlock(logoAlpha = seg(t, 0f, 0.25f), pulse = 0f, taglineAlpha = if (!quick) seg(t, 0.2f, 0.45f) else 0f, ringProg = -1f)
        } else {
            // ---- Standard / reduced-motion timeline ----
            // 0.00–0.20  atmosphere brightens, particles (standard only)
            // 0.12–0.45  optional branding
            // 0.45 (0.15 without branding)–1.00  ServeOS mark + loading bar + status
            StandardSequence(t, cfg, withAnim = style == "standard")
        }
    }
}

@Composable
private fun StandardSequence(t: Float, settings: ServeOSStartupSettings, withAnim: Boolean) {
    // branding window
    val brandStart = 0.12f; val brandEnd = 0.38f
    // Branding fades in over 0.12..0.22, holds, then fades out over 0.38..0.45; at t = 0.415 it is
    // 1 × (1 − 0.5) = 0.5.
    val bw = if (settings.showBranding) seg(t, brandStart, brandStart + 0.10f) * (1f - seg(t, brandEnd, 0.45f)) else 0f

    // ServeOS reveal window
    val start = if (settings.showBranding) 0.45f else 0.15f
    // With branding the mark fades in over 0.45..0.55 and the tagline over 0.55..0.65, so the two
    // blocks never show at once.
    val os = seg(t, start, start + 0.10f)
    val tagline = seg(t, start + 0.10f, start + 0.20f)

    // Cycles 0→1→0 every 2800 ms, independent of t; callers pass 0 instead when motion is reduced.
    val pulse by rememberInfiniteTransition("pulse").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "pulse",
    )

    // branding block
    if (bw > 0f) {
        Column(
            Modifier.graphicsLayer { alpha = bw },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When not animated the shimmer is passed as −1 rather than a timeline value.
            WeldaDorMark(
                Modifier.size(width = 150.dp, height = 70.dp),
                shimmer = if (withAnim) seg(t, brandStart, 0.4f) else -1f,
            )
            Spacer(Modifier.height(14.dp))
            Text("NORTHWIND STUDIOS", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Light, letterSpacing = 8.sp)
            Text("PRESENTS", Modifier.padding(top = 6.dp), color = SO.light, fontSize = 11.sp, letterSpacing = 6.sp)
        }
    }

    // ServeOS + loading
    if (os > 0f) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LogoBlock(
                logoAlpha = os,
                pulse = if (withAnim) pulse else 0f,
                taglineAlpha = tagline,
                ringProg = if (withAnim) seg(t, start, start + 0.25f) else -1f,
            )

            // loading bar + status
            val lines = buildList {
                add("Initializing ServeOS...")
                add("Preparing your experience...")
                add("Loading your applications...")
                if (settings.showWelcome) add("Welcome to ServeOS.")
            }
            // With branding the bar fills over 0.63..0.90 of the timeline, so t = 0.765 gives half
            // a bar, and it stays full for the last tenth.
            val barProg = seg(t, start + 0.18f, 0.90f)
            if (barProg > 0f) {
                Spacer(Modifier.height(36.dp))
                LoadingBar(progress = barProg, animated = withAnim)
                // Each status line gets an equal slice of the bar. With four lines, progress 0.5
                // gives index 2, and progress 1 gives 4, which is capped to the last line.
                val idx = (barProg * lines.size).toInt().coerceAtMost(lines.lastIndex)
                Text(
                    lines[idx],
                    Modifier.padding(top = 12.dp),
                    color = SO.textSec,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

@Composable
private fun LogoBlock(logoAlpha: Float, pulse: Float, taglineAlpha: Float, ringProg: Float) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A full pulse scales the logo up by 4% and raises the alpha passed to the logo from 0.35
        // to 0.75.
        ServeOSLogo(
            Modifier
                .size(132.dp)
                .graphicsLayer { alpha = logoAlpha; scaleX = 1f + pulse * 0.04f; scaleY = 1f + pulse * 0.04f },
            alpha = 0.35f + pulse * 0.4f,
            progress = ringProg,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "SERVEOS", Modifier.graphicsLayer { alpha = logoAlpha },
            color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = 10.sp,
        )
        Text(
            "YOUR DEVICE. YOUR ECOSYSTEM. YOUR EXPERIENCE.",
            Modifier
                .padding(start = 24.dp, top = 10.dp, end = 24.dp)
                .graphicsLayer { alpha = taglineAlpha },
            color = SO.light, fontSize = 11.sp, letterSpacing = 2.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun LoadingBar(progress: Float, animated: Boolean) {
    // Restarts from 0 every 1100 ms instead of reversing, so the highlight always sweeps left to
    // right.
    val shimmer by rememberInfiniteTransition("bar").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1100, easing = LinearEasing)), label = "shimmer",
    )
    Canvas(Modifier.size(width = 180.dp, height = 4.dp)) {
        val w = size.width
        // track
        drawRoundRect(Color(0x33268BFF), cornerRadius = CornerRadius(4f, 4f))
        // fill
        drawRoundRect(
            brush = Brush.horizontalGradient(
                listOf(SO.electric, SO.light),
                startX = 0f, endX = w * progress,
            ),
            size = size.copy(width = w * progress),
            cornerRadius = CornerRadius(4f, 4f),
        )
        if (animated) {
            // The dot travels from the left edge to the current end of the fill, not to the end of
            // the track.
            val s = w * progress * shimmer
            drawCircle(Color.White.copy(alpha = 0.7f), radius = 1.2f * size.height, center = Offset(s, size.height / 2))
        }
    }
}

@Composable
private fun AtmosphereGlow(t: Float) {
    // Alpha follows t, so the glow brightens over the first fifth of the timeline in the animated
    // styles.
    Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = t }) {
        // The radial glow is centred slightly above the middle, and the vertical gradient darkens
        // towards the bottom.
        drawRect(
            brush = Brush.radialGradient(
                listOf(SO.electric.copy(alpha = 0.28f), Color.Transparent),
                center = Offset(size.width / 2f, size.height * 0.45f),
                radius = size.minDimension * 0.8f,
            ),
        )
        drawRect(
            brush = Brush.verticalGradient(listOf(Color.Transparent, SO.deep.copy(alpha = 0.8f))),
        )
    }
}

@Composable
private fun Particles(t: Float) {
    // Holds 70 particles: x and y in 0..1, speed 0.05..0.30 screen heights per full timeline, size
    // 1..3.5, and a twinkle phase. Remembering them keeps the positions stable across frames.
    val ps = remember { List(70) { Particle(Random.nextFloat(), Random.nextFloat(), 0.05f + Random.nextFloat() * 0.25f, 1f + Random.nextFloat() * 2.5f, Random.nextFloat()) } }
    val fade = seg(t, 0f, 0.15f)
    Canvas(Modifier.fillMaxSize()) {
        ps.forEach { pt ->
            val y = ((pt.y - pt.speed * t) % 1f + 1f) % 1f
            // Six twinkle cycles over the timeline, with the sine remapped from −1..1 into 0.4..1
            // so particles never vanish fully.
            val tw = (sin((6f * t + pt.phase) * 2f * PI.toFloat()) + 1f) / 2f * 0.6f + 0.4f
            // The size is scaled by density and halved, giving a radius in pixels.
            drawCircle(SO.light.copy(alpha = 0.75f * fade * tw), pt.r * density / 2f, Offset(pt.x * size.width, y * size.height))
        }
    }
}

private fun playChime() {
    // Soft synthesized chime via ToneGenerator (no asset needed).
    try {
        // Volume 35 on ToneGenerator's 0..100 scale, on the notification stream.
        val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 35)
        // The tone lasts 220 ms, so the release posted 500 ms later comes after it has finished.
        tg.startTone(ToneGenerator.TONE_PROP_ACK, 220)
        // Released once the tone has played; the posted release also keeps it alive until then.
        Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 500)
    } catch (_: Exception) { /* no sound if the tone generator is unavailable */ }
}
