/*
 * Copies one update-download progress snapshot into four separate Compose state holders, so the UI
 * can recompose from the percent, message and byte counts.
 */
package ru.gallara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.gallara.app.update.AppUpdateManager

internal fun updateProgressState(
    progress: AppUpdateManager.UpdateProgress,
    percent: MutableIntState,
    label: MutableState<String?>,
    downloadedBytes: MutableState<Long?>,
    totalBytes: MutableState<Long?>,
) {
    percent.intValue = progress.percent
    label.value = progress.message
    downloadedBytes.value = progress.downloadedBytes
    totalBytes.value = progress.totalBytes
}
