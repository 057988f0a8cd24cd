/*
 * Manages installing a downloaded update APK kept at a fixed path in the app cache. A caller
 * checks canInstall, sends the user to the system permission screen if needed, and then calls
 * install. install shares the file through a FileProvider content URI and opens the system package
 * installer.
 */
package com.telnenix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object Updater {

    fun apkFile(ctx: Context): File {
        // mkdirs runs on every call, so the directory exists before anything is written to or read
        // from the returned path.
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        return File(dir, "RogaineAssistant.apk")
    }

    /** Разрешена ли установка из неизвестных источников. */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /** Открыть системный экран разрешения установки для нашего пакета. */
    fun openInstallPermission(ctx: Context) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        // NEW_TASK allows starting the screen from a Context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
    }

    /** Запустить системный диалог установки скачанного APK. */
    fun install(ctx: Context) {
        // The authority string must match a FileProvider declared in the app manifest, or
        // getUriForFile throws IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apkFile(ctx))
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(i)
    }
}
