/*
 * Plays a one-shot fireworks animation across the whole available area, then calls onFinished. A
 * single Animatable drives progress from 0 to 1 over 2400 ms. Three bursts of 30 particles are
 * built once per size, and on each frame the Canvas places every particle by simple ballistic
 * motion and fades it. The bursts start at progress 0, 0.22 and 0.44.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private val FIREWORKS_COLORS = listOf(
    Color(0xFFFF6B6B), Color(0xFFFFE66D), Color(0xFF4ECDC4), Color(0xFF45B7D1),
    Color(0xFF96CEB4), Color(0xFFFF8B94), Color(0xFFA8E6CF), Color(0xFFFFAA5A),
    Color(0xFFD4A4EB),
)

@Composable
fun FireworksOverlay(onFinished: () -> Unit) {
    val progress = remember { Animatable(0f) }

    // Keyed on Unit, so the animation runs once per composition, and onFinished runs only after
    // animateTo returns normally.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(durationMillis = 2400))
        onFinished()
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()

        // Rebuilt only when the size changes, so the random speeds and radii stay fixed across
        // frames.
        val particles = remember(cw, ch) {
            val bursts = listOf(
                Pair(cw * 0.50f, ch * 0.30f),
                Pair(cw * 0.20f, ch * 0.50f),
                Pair(cw * 0.80f, ch * 0.45f),
            )
            buildList {
                bursts.forEachIndexed { bi, (bx, by) ->
                    val startFrac = bi * 0.22f
                    repeat(30) { i ->
                        val angle = (i * 2f * Math.PI / 30).toFloat()
                        // Speed ranges from 350 to 850 px per second, and subtracting 200 from vy
                        // gives an upward bias.
                        val speed = Random.nextFloat() * 500f + 350f
                        add(
                            Particle(
                                x0 = bx,
                                y0 = by,
                                vx = cos(angle) * speed,
                                vy = sin(angle) * speed - 200f,
                                color = FIREWORKS_COLORS[(bi * 30 + i) % FIREWORKS_COLORS.size],
                                radius = Random.nextFloat() * 5f + 4f,
                                startFrac = startFrac,
                            )
                        )
                    }
                }
            }
        }

        val p = progress.value
        val duration = 2.4f

        Canvas(Modifier.fillMaxSize()) {
            for (pt in particles) {
                if (p < pt.startFrac) continue
                // For startFrac 0.44 at p 0.72, localP is 0.28 / 0.56 = 0.5 and t is 2.4 * 0.5 *
                // 0.56 = 0.672 seconds since the burst began.
                val localP = ((p - pt.startFrac) / (1f - pt.startFrac)).coerceIn(0f, 1f)
                val t = duration * localP * (1f - pt.startFrac)
                val x = pt.x0 + pt.vx * t
                val y = pt.y0 + pt.vy * t + 350f * t * t  // gravity
                // Alpha falls quadratically, with 1 at launch, 0.75 halfway and 0 at the end.
                val alpha = (1f - localP * localP).coerceIn(0f, 1f)
                drawCircle(
                    color = pt.color.copy(alpha = alpha),
                    radius = pt.radius,
                    center = Offset(x, y),
                )
            }
        }
    }
}

/**
 * Launch point, velocity in pixels per second, and the progress fraction at which the particle
 * appears.
 */
private data class Particle(
    val x0: Float, val y0: Float,
    val vx: Float, val vy: Float,
    val color: Color,
    val radius: Float,
    val startFrac: Float,
)
