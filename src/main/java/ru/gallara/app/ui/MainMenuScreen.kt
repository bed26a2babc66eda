/*
 * Shows the main menu for a signed-in session: a header, a greeting built from the session's full
 * name, a button into the testing system and a logout button. It holds no state, and both actions
 * go straight to the callbacks the caller supplies.
 */
package ru.gallara.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.data.Session
import ru.gallara.app.ui.components.AppButton

@Composable
fun MainMenuScreen(
    session: Session,
    onTestingSystem: () -> Unit,
    onLogout: () -> Unit
) {
    // The status bar inset is applied before the fixed paddings, so the 36 dp top gap starts below
    // the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 36.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        InkKeyHeader(showSubtitle = false, showHelp = false)

        // weight(1f) gives this column all the height left under the header, so Center places the
        // greeting and buttons in the middle of that remainder rather than the whole screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(32.dp))

            // The full name fills the placeholder of the greeting string resource.
            Text(
                text = stringResource(R.string.home_greeting, session.fullName),
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(32.dp))

            AppButton(
                text = stringResource(R.string.test_system_button),
                onClick = onTestingSystem,
                containerColor = MenuMockGreen,
                contentColor = Color.White
            )

            Spacer(Modifier.height(12.dp))

            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.logout_button))
            }
        }
    }
}

/**
 * This is the fill color of the testing system button, paired with white text.
 */
private val MenuMockGreen = Color(0xFF1F9D63)
