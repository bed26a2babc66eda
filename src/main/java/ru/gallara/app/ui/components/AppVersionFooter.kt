/*
 * Shows a centered footer row with the build's version label and a small round "!" button. The
 * version text is filled into a string resource from BuildConfig.VERSION_NAME at composition. The
 * button calls the caller's onClick, which defaults to a no-op, so the footer can be placed
 * without handling taps. Two equal weighted spacers keep the text and button centered as a group.
 */
package ru.gallara.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallara.app.BuildConfig
import ru.gallara.app.R

/** Нижняя строка с версией приложения и круглой кнопкой «!». */
@Composable
fun AppVersionFooter(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // The version name is fixed at build time, so this label changes only with a new build.
    val versionText = stringResource(R.string.app_version_label, BuildConfig.VERSION_NAME)
    // The caller's modifier is applied first, so any padding it adds sits outside the width fill
    // and the navigation-bar inset.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both spacers have weight 1f and split the leftover width evenly. For example, in a 360dp
        // row holding a 100dp group, each spacer gets 130dp, which centers the group even though
        // the arrangement is Start.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = versionText,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The 18dp size and circle clip keep the touch ripple round and small beside the text.
        IconButton(
            onClick = onClick,
            modifier =
                Modifier
                    .padding(start = 6.dp)
                    .size(18.dp)
                    .clip(CircleShape),
        ) {
            // Modifiers apply from outside in, and the background comes after the padding. So the
            // blue circle fills only the area inside the 5dp/1dp padding around the "!" glyph.
            Text(
                text = "!",
                style = MaterialTheme.typography.labelMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                        .background(Color(0xFF1976D2), CircleShape),
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}
