/*
 * Runs one in-app update attempt for the UI. It resets the shared Compose state, then suspends on
 * AppUpdateManager.runUpdate while progress reports flow through collectUpdateProgress. The four
 * result kinds are then mapped onto messages and flags, and every branch calls finishUpdateUi
 * before writing its own message or error. When install permission is missing, it stores a retry
 * closure on the activity and opens system settings. That closure relaunches this same function in
 * the given scope with the same state holders.
 */
package ru.gallara.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.gallara.app.update.AppUpdateManager

internal suspend fun runAppUpdateFlow(
    scope: CoroutineScope,
    context: Context,
    activity: MainActivity,
    mainActivity: MainActivity,
    isUpdatingApp: MutableState<Boolean>,
    globalError: MutableState<String?>,
    updateInfoMessage: MutableState<String?>,
    updateProgressPercent: MutableIntState,
    updateProgressLabel: MutableState<String?>,
    updateDownloadedBytes: MutableState<Long?>,
    updateTotalBytes: MutableState<Long?>,
    hasAppUpdate: MutableState<Boolean>,
) {
    // Set before the first suspension so the UI shows the busy state at once.
    isUpdatingApp.value = true
    // Clearing both messages up front stops a retry from showing the previous error or notice next
    // to new progress.
    globalError.value = null
    updateInfoMessage.value = null
    updateProgressPercent.intValue = 0
    updateProgressLabel.value = context.getString(R.string.update_app_in_progress)
    when (val result = AppUpdateManager.runUpdate(activity = activity, onProgress = { progress -> collectUpdateProgress(progress, updateProgressPercent, updateProgressLabel, updateDownloadedBytes, updateTotalBytes) })) {
        is AppUpdateManager.UpdateResult.UpToDate -> {
            // Only this outcome and InstallStarted clear hasAppUpdate; the permission and error
            // cases leave the update offered.
            hasAppUpdate.value = false
            finishUpdateUi(isUpdatingApp, updateProgressLabel, updateDownloadedBytes, updateTotalBytes)
            updateInfoMessage.value = context.getString(R.string.update_app_up_to_date, result.versionName)
        }
        is AppUpdateManager.UpdateResult.InstallStarted -> {
            hasAppUpdate.value = false
            finishUpdateUi(isUpdatingApp, updateProgressLabel, updateDownloadedBytes, updateTotalBytes)
            updateInfoMessage.value = context.getString(R.string.update_app_install_pending)
        }
        is AppUpdateManager.UpdateResult.NeedInstallPermission -> {
            finishUpdateUi(isUpdatingApp, updateProgressLabel, updateDownloadedBytes, updateTotalBytes)
            updateInfoMessage.value = context.getString(R.string.update_app_need_permission)
            // Rerun the update once the user returns from the install-permission settings screen
            mainActivity.retryUpdateAfterPermission = {
                scope.launch { runAppUpdateFlow(scope, context, activity, mainActivity, isUpdatingApp, globalError, updateInfoMessage, updateProgressPercent, updateProgressLabel, updateDownloadedBytes, updateTotalBytes, hasAppUpdate) }
            }
            // The package URI opens this app's own entry rather than the full list.
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${mainActivity.packageName}"))
            // The retry closure is assigned before this launch, so it is already in place when the
            // settings screen returns.
            mainActivity.installPermissionLauncher.launch(settingsIntent)
        }
        is AppUpdateManager.UpdateResult.Error -> {
            finishUpdateUi(isUpdatingApp, updateProgressLabel, updateDownloadedBytes, updateTotalBytes)
            // Failures go to globalError, while updateInfoMessage stays null from the reset above.
            globalError.value = result.message
        }
    }
}
