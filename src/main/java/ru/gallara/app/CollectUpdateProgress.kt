/*
 * Forwards each update-progress report from the update manager into four Compose state holders,
 * switching to the main dispatcher first.
 */
package ru.gallara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallara.app.update.AppUpdateManager

/**
 * Writes the Compose state on the main dispatcher through updateProgressState.
 */
internal suspend fun collectUpdateProgress(
    progress: AppUpdateManager.UpdateProgress,
    updateProgressPercent: MutableIntState,
    updateProgressLabel: MutableState<String?>,
    updateDownloadedBytes: MutableState<Long?>,
    updateTotalBytes: MutableState<Long?>,
) = withContext(Dispatchers.Main) {
    // The two byte counts share the type MutableState<Long?>, so swapping downloaded and total
    // here would still compile.
    updateProgressState(progress, updateProgressPercent, updateProgressLabel, updateDownloadedBytes, updateTotalBytes)
}
