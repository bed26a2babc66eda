/*
 * Shows a message with a back button that only calls onBack, centred under the shared header
 * inside ScrollableFormColumn, so long text scrolls and stays above the system bars.
 */
package ru.gallara.app.ui.register

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallara.app.ui.InkKeyHeader
import ru.gallara.app.ui.components.ScrollableFormColumn

@Composable
fun RegisterAdminNoticeScreen(
    message: String,
    onBack: () -> Unit
) {
    ScrollableFormColumn {
        // ScrollableFormColumn aligns its children to the start, so this full-width inner column
        // centres the header, text and button.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            InkKeyHeader(showHelp = false)
            Spacer(Modifier.height(24.dp))
            Text(
                message,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            // The trailing 220.dp spacer from ScrollableFormColumn still follows the button.
            Spacer(Modifier.height(32.dp))
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Назад")
            }
        }
    }
}
