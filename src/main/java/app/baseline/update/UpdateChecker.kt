package app.baseline.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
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

    /**
     * Downloads the update and hands it to the system's package installer, whose answers come back to a
     * receiver that starts the confirmation it asks for. A download that fails is abandoned, never committed.
     */
    fun downloadAndInstall(context: Context, info: UpdateInfo) {
        val app = context.applicationContext
        scope.launch {
            val installer = app.packageManager.packageInstaller
            val sessionId = runCatching {
                installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            }.getOrElse { return@launch }
            runCatching {
                installer.openSession(sessionId).use { session ->
                    OkHttpClient().newCall(Request.Builder().url(info.url).build()).execute().use { response ->
                        check(response.isSuccessful) { "download failed: HTTP ${response.code}" }
                        val body = checkNotNull(response.body) { "empty download" }
                        session.openWrite("update.apk", 0, -1).use { out -> body.byteStream().copyTo(out) }
                    }
                    val action = "${app.packageName}.UPDATE_STATUS"
                    ContextCompat.registerReceiver(app, StatusReceiver(sessionId), IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
                    val status = PendingIntent.getBroadcast(
                        app, sessionId, Intent(action).setPackage(app.packageName), PendingIntent.FLAG_MUTABLE,
                    )
                    session.commit(status.intentSender)
                }
            }.onFailure { installer.abandonSession(sessionId) }
        }
    }

    /** The installer's answers for one session: starts the confirmation it asks for, and stops at its final answer. */
    private class StatusReceiver(private val sessionId: Int) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) return
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            } else {
                context.applicationContext.unregisterReceiver(this)
            }
        }
    }
}
