/*
 * Handles the install-session status broadcast: a pending user action starts the confirmation
 * intent it carries, success is only logged, and any other status is logged as a failure together
 * with its message.
 */
package app.normetor.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import app.normetor.R
import app.normetor.util.AppLog
import app.normetor.util.toast

/** Recebe o resultado de [PackageInstaller] e, se a confirmação for necessária, abre a tela. */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed getParcelableExtra, and older releases need the
                // deprecated untyped call.
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    AppLog.w("Update", "instalação pediu confirmação sem tela")
                } else try {
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                    // activity.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (t: Throwable) {
                    AppLog.w("Update", "não abriu a confirmação: ${t.message}")
                    toast(context, R.string.update_no_installer)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> AppLog.i("Update", "atualização instalada")
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                AppLog.w("Update", "instalação falhou ($status): $msg")
            }
        }
    }
}
