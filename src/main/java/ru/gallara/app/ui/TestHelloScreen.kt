/*
 * Shows a test screen with a header, a green button and a logout button. The green button opens a
 * hard-coded web address through the system's view intent. The logout button only forwards to the
 * caller's onLogout, and the screen keeps no state of its own.
 */
package ru.gallara.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.ui.components.AppButton

/**
 * Fill color for the system button; the white text color is passed next to it at the call site.
 */
private val TestingButtonGreen = Color(0xFF1F9D63)

@Composable
fun TestHelloScreen(onLogout: () -> Unit) {
    // The context is read during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // This address is rebuilt on every recomposition but never changes, so the click always opens
    // the same page.
    val systemUrl = "https://worker-host.example/worker"
    // Status-bar inset comes first, so the 36dp top padding is added below the status bar rather
    // than overlapping it.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(top = 36.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InkKeyHeader(showHelp = false, showSubtitle = false)
        Spacer(modifier = Modifier.height(32.dp))
        // With ACTION_VIEW the system picks an app registered for the URL, so the page opens
        // outside this screen.
        AppButton(
            text = stringResource(R.string.test_system_button),
            onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(systemUrl)),
                )
            },
            containerColor = TestingButtonGreen,
            contentColor = Color.White,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Unlike the system button, this button is stretched to the full column width.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.logout_button))
        }
    }
}
