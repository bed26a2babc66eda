/*
 * Draws the logo and sweeps a diagonal white highlight across it in an endless loop. An infinite
 * transition moves progress from 0 to 1 over the first 2000 ms of each 4000 ms cycle, then holds
 * it at 1. Each frame, the draw lambda reads progress to place a gradient band and blends it onto
 * the logo already drawn, so only the logo's pixels light up.
 */
package ru.gallara.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.gallara.app.R

/**
 * Анимированный логотип: идёт волна блеска (~2 с — переливание, ~2 с — пауза).
 * Масштаб не меняется. Анимация значения shimmer 0→1.
 */
@Composable
fun InkLogoShimmer(
    modifier: Modifier = Modifier,
    width: Dp = 200.dp,
    height: Dp = 72.dp
) {
    val transition = rememberInfiniteTransition(label = "ink-logo-shimmer")
    // Progress is read through the delegate inside drawWithContent, so each animation frame only
    // redraws the layer and does not recompose the Image.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 4000
                // BloomEase eases the value from 0 to 1 over 0–2000 ms. Holding 1 until 4000 ms
                // gives the pause. Restart then jumps back to 0, where the band lies left of the
                // logo.
                0f at 0 using BloomEase
                1f at 2000
                1f at 4000
            },
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer-progress"
    )

    // Единичная матрица: цвета логотипа не меняются
    val logoFilter = remember {
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, 0f,
                    0f, 1f, 0f, 0f, 0f,
                    0f, 0f, 1f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
    }

    Image(
        painter = painterResource(id = R.drawable.ink_logo),
        contentDescription = stringResource(id = R.string.logo_content_description),
        modifier = modifier
            .size(width, height)
            .graphicsLayer {
                // Offscreen gives the logo its own buffer, so the SrcAtop blend below uses the
                // logo's alpha instead of whatever lies behind the image.
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .drawWithContent {
                drawContent()
                val w = size.width
                val h = size.height
                // The band is 1.2 times the logo width and travels 2.2 times that width, so x runs
                // from -1.2w at progress 0 to w at progress 1. For w = 200 px and progress 0.5, x
                // = 440 * 0.5 - 240 = -20.
                val stripe = w * 1.2f
                val span = w + stripe
                val x = span * progress - stripe
                // Only the middle 0.3–0.7 of the gradient is visible, peaking at 90% white at 0.5.
                // The end point lies h lower than the start, which tilts the band.
                val brush = Brush.linearGradient(
                    colorStops = arrayOf(
                        0f to Color.Transparent,
                        0.3f to Color.Transparent,
                        0.5f to Color.White.copy(alpha = 0.9f),
                        0.7f to Color.Transparent,
                        1f to Color.Transparent
                    ),
                    start = Offset(x, 0f),
                    end = Offset(x + stripe, h)
                )
                // SrcAtop keeps the highlight only where the logo is already drawn, so transparent
                // areas of the image stay clear.
                drawRect(
                    brush = brush,
                    size = size,
                    blendMode = BlendMode.SrcAtop
                )
            },
        contentScale = ContentScale.Fit,
        colorFilter = logoFilter
    )
}

// Cubic-bezier(0.42, 0, 0.2, 1)
private val BloomEase = CubicBezierEasing(0.42f, 0f, 0.2f, 1f)
