/*
 * Updates the app in place: it asks the server for the latest version code, downloads the APK into
 * app-private storage while reporting progress, then hands the file to the system installer and
 * ends the running process. runUpdate drives the flow on the IO dispatcher and returns an
 * UpdateResult rather than throwing. downloadApk streams the file, and installApk switches to the
 * main thread to launch the installer. Callers see progress through the onProgress callback as
 * UpdateProgress values tagged by Phase.
 */
package ru.gallara.app.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.gallara.app.BuildConfig
import ru.gallara.app.data.api.ApiClient
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

object AppUpdateManager {

    /**
     * Client used only for the APK download: 60 s to connect and up to 180 s of read inactivity,
     * so slow large downloads are not cut off.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Reflects the user's "install unknown apps" setting for this package; runUpdate checks it
     * before downloading so nothing is fetched that could not be installed.
     */
    fun canRequestPackageInstalls(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // The "package:" URI opens the setting page for this app rather than the general list.
            data = Uri.parse("package:${activity.packageName}")
        }
        activity.startActivity(intent)
    }

    suspend fun runUpdate(
        activity: Activity,
        onProgress: suspend (UpdateProgress) -> Unit
    ): UpdateResult = withContext(Dispatchers.IO) {
        try {
            onProgress(UpdateProgress(Phase.Checking, 0, "Проверка обновления…"))
            val info = ApiClient.inkKey.appUpdate()
            // Only a strictly higher server versionCode leads to an update; an equal or lower one
            // returns UpToDate with the installed version name.
            if (info.versionCode <= BuildConfig.VERSION_CODE) {
                return@withContext UpdateResult.UpToDate(BuildConfig.VERSION_NAME)
            }
            if (!canRequestPackageInstalls(activity)) {
                return@withContext UpdateResult.NeedInstallPermission(
                    "Включите «Разрешить установку приложений» для ИНК-ключ — откроются настройки."
                )
            }

            val apkFile = downloadApk(activity, info.apkUrl, onProgress)
            installApk(activity, apkFile, onProgress)
            onProgress(UpdateProgress(Phase.Restarting, 100, "Перезапуск…"))
            UpdateResult.InstallStarted
        } catch (e: Exception) {
            UpdateResult.Error(ApiClient.errorMessage(e))
        }
    }

    fun restartApp(context: Context) {
        // Returns silently if the package has no launcher intent; CLEAR_TASK with NEW_TASK starts
        // a fresh task.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private suspend fun downloadApk(
        activity: Activity,
        url: String,
        onProgress: suspend (UpdateProgress) -> Unit
    ): File {
        // The file name is fixed, so each download overwrites the previous one.
        val dir = File(activity.filesDir, "updates").also { it.mkdirs() }
        val outFile = File(dir, "ink-klyuch-update.apk")
        val request = Request.Builder().url(url).get().build()

        // execute() blocks, which is acceptable only because runUpdate runs on Dispatchers.IO; use
        // closes the response.
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Не удалось скачать APK (${response.code})")
            }
            val body = response.body ?: throw IllegalStateException("Пустой ответ сервера")
            // contentLength is -1 when the server sends no length, which switches progress to a
            // megabyte count.
            val total = body.contentLength()
            body.byteStream().use { input ->
                FileOutputStream(outFile).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Capped at 99 so that 100 is first reported in the Installing phase; 5 MB
                        // of 10 MB gives 50.
                        val percent = if (total > 0L) {
                            (100L * downloaded / total).toInt().coerceIn(0, 99)
                        } else {
                            0
                        }
                        val sizeLabel = if (total > 0L) {
                            "Загрузка… $percent%"
                        } else {
                            "Загрузка… ${downloaded / (1024 * 1024)} МБ"
                        }
                        // Called once per read, so at most every 32 KB.
                        onProgress(
                            UpdateProgress(
                                Phase.Downloading,
                                percent,
                                sizeLabel,
                                downloadedBytes = downloaded,
                                totalBytes = total.takeIf { it > 0L }
                            )
                        )
                    }
                }
            }
        }

        // Treats a missing file or one under 1 KB as a failed download.
        if (!outFile.exists() || outFile.length() < 1024L) {
            throw IllegalStateException("Скачанный файл повреждён")
        }
        return outFile
    }

    private suspend fun installApk(
        activity: Activity,
        apkFile: File,
        onProgress: suspend (UpdateProgress) -> Unit
    ) {
        onProgress(UpdateProgress(Phase.Installing, 100, "Установка…"))
        // The installer launch and the activity-finishing calls run on the main thread.
        withContext(Dispatchers.Main) {
            launchInstallFallback(activity, apkFile)
        }
    }

    private fun launchInstallFallback(activity: Activity, apkFile: File) {
        // The authority must match a FileProvider declared by the app; the read grant lets the
        // installer open this private file.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        @Suppress("DEPRECATION")
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_RETURN_RESULT, false)
        }
        activity.startActivity(intent)
        closeCurrentAppForInstall(activity)
    }

    // Leaves the installer in front, then kills the process shortly after.
    private fun closeCurrentAppForInstall(activity: Activity) {
        // The app moves back, finishes its activities and removes its task, then the process is
        // killed 500 ms later from the main looper, after the installer has been started.
        activity.moveTaskToBack(true)
        activity.finishAffinity()
        activity.finishAndRemoveTask()
        Handler(Looper.getMainLooper()).postDelayed(
            { Process.killProcess(Process.myPid()) },
            500L
        )
    }

    /**
     * Listed in the order runUpdate reports them; Restarting is sent right after the installer is
     * launched.
     */
    enum class Phase {
        Checking,
        Downloading,
        Installing,
        Restarting
    }

    /**
     * Byte counts are set only while downloading; totalBytes is null when the length is unknown.
     */
    data class UpdateProgress(
        val phase: Phase,
        val percent: Int,
        val message: String,
        val downloadedBytes: Long? = null,
        val totalBytes: Long? = null
    )

    sealed class UpdateResult {
        data class Error(val message: String) : UpdateResult()
        data class UpToDate(val versionName: String) : UpdateResult()
        data object InstallStarted : UpdateResult()
        data class NeedInstallPermission(val message: String) : UpdateResult()
    }
}
