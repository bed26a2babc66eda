package ru.gallara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.gallara.app.update.AppUpdateManager

internal fun updateProgressState(
    progress: AppUpdateManager.UpdateProgress,
    percent: MutableIntState,
    label: MutableState<String>,
    downloadedBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
) {
    percent.setUpdateProgressPercent(progress.percent)
    label.setUpdateProgressLabel(progress.message)
    downloadedBytes.setUpdateDownloadedBytes(progress.downloadedBytes)
    totalBytes.setUpdateTotalBytes(progress.totalBytes)
}
