package app.baseline.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.pm.PackageInfoCompat
import app.baseline.data.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** Asks the server for the current version and installs a newer one when asked to. */
object UpdateChecker {
    private val scope = CoroutineScope(Dispatchers.IO)

    /** The server's version when it is newer than this build; null when up to date or unreachable. */
    suspend fun check(context: Context): UpdateInfo? {
        val latest = runCatching { ServiceLocator.api.appVersion() }.getOrNull() ?: return null
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        return if (latest.versionCode > installed) UpdateInfo(latest.versionCode, latest.url) else null
    }

    /** Downloads the update and hands it to the system's package installer. */
    fun downloadAndInstall(context: Context, info: UpdateInfo) {
        val app = context.applicationContext
        scope.launch {
            runCatching {
                val installer = app.packageManager.packageInstaller
                val sessionId = installer.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                )
                installer.openSession(sessionId).use { session ->
                    OkHttpClient().newCall(Request.Builder().url(info.url).build()).execute().use { response ->
                        val body = checkNotNull(response.body) { "empty download" }
                        session.openWrite("update.apk", 0, -1).use { out -> body.byteStream().copyTo(out) }
                    }
                    val status = PendingIntent.getBroadcast(
                        app, sessionId, Intent("${app.packageName}.UPDATE_STATUS").setPackage(app.packageName),
                        PendingIntent.FLAG_MUTABLE,
                    )
                    session.commit(status.intentSender)
                }
            }
        }
    }
}
