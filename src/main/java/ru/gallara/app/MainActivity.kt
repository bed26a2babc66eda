package ru.gallara.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import ru.gallara.app.ui.theme.SpvtTheme
import ru.gallara.app.update.AppUpdateManager

class MainActivity : ComponentActivity() {
    private var retryUpdateAfterPermission: (() -> Unit)? = null

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * reaches STARTED.
     */
    private val installPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The pending retry runs only if install permission was actually granted, and is cleared
        // either way so it never fires twice.
        if (AppUpdateManager.canRequestPackageInstalls(this)) {
            retryUpdateAfterPermission?.invoke()
        }

        retryUpdateAfterPermission = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SpvtTheme {
                MainContent(activity = this)
            }
        }
    }
}
