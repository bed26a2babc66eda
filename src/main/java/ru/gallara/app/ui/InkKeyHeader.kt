/*
 * Draws the shared screen header as one centred column: the shimmering logo, the bold brand name,
 * then optionally a subtitle and a muted, centred hint. Callers trim it with the two flags: the
 * registration success screen drops only the hint, and the testing-system screen drops both.
 */
package ru.gallara.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallara.app.R

/**
 * Шапка экранов: логотип, название, подзаголовок и строка подсказки; последние две можно скрыть.
 */
@Composable
fun InkKeyHeader(
    modifier: Modifier = Modifier,
    showSubtitle: Boolean = true,
    showHelp: Boolean = true,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        InkLogoShimmer()
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.login_brand),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // Each optional text brings its own spacer, so a hidden line leaves no gap behind; with
        // both flags false the column ends right after the brand name.
        if (showSubtitle) {
            Spacer(Modifier.height(4.dp))
            Text(text = stringResource(R.string.login_title), style = MaterialTheme.typography.titleMedium)
        }
        if (showHelp) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.login_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
