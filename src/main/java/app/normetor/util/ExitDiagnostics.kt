/*
 * Records why the process last ended so that a settings screen can show it. install chains an
 * uncaught-exception handler that stores a short stack trace. On API 30+ it also starts a thread
 * that stores the latest system exit reasons. Both write to one private SharedPreferences file,
 * and summary reads the two keys back as display text.
 */
package app.normetor.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import app.normetor.core.AppConfig
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Captura silenciosa do motivo de encerramento do app.
 *
 *  - **Crash em Kotlin** (exceção não tratada): com handler global que persiste stack
 *    trace curto + timestamp em SharedPreferences antes do processo terminar.
 *  - **Razões de saída** do Android 11+, capturadas via
 *    `ActivityManager.getHistoricalProcessExitReasons` quando o diagnóstico é instalado.
 */
object ExitDiagnostics {

    private const val PREFS = "stv_exit_info"
    private const val KEY_LAST_CRASH = "last_crash"
    private const val KEY_LAST_EXIT = "last_exit"

    /** Instala: handler de Kotlin + varredura de razões de saída do Android 11+. */
    fun install(ctx: Context) {
        val appCtx = ctx.applicationContext
        // The previous handler is kept and called after saving, so the default crash handling
        // still runs. Calling install twice would wrap the chain twice and save each crash twice.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Persiste o stack antes do processo terminar. prefs commit() é síncrono.
            try {
                val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
                // Only the first 12 lines of the printed trace are kept, so a 40-line trace is cut
                // to its header and the first 11 lines after it.
                val head = sw.toString().lineSequence().take(12).joinToString("\n")
                val payload = "${TimeFmt.dateTime(System.currentTimeMillis())} · ${t.name}\n$head"
                // The write uses commit rather than apply, because an asynchronous write could be
                // lost when the process dies after the chain returns.
                prefs(appCtx).edit().putString(KEY_LAST_CRASH, payload).commit()
            } catch (_: Throwable) { /* não derruba outra exceção a partir do próprio handler */ }
            prev?.uncaughtException(t, e)
        }
        // The scan runs on a daemon thread at minimum priority, so it neither blocks the caller
        // nor keeps the process alive. runCatching swallows any failure inside it.
        if (Build.VERSION.SDK_INT >= 30) {
            val scan = Thread { runCatching { Api30.captureExitReasons(appCtx) } }
            scan.isDaemon = true
            scan.priority = Thread.MIN_PRIORITY
            scan.start()
        }
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Bloco pronto pro Settings: "Encerramentos recentes / Último erro do app / Versão". */
    fun summary(ctx: Context): String {
        val p = prefs(ctx)
        val exit = p.getString(KEY_LAST_EXIT, null)
        val crash = p.getString(KEY_LAST_CRASH, null)
        val sb = StringBuilder()
        // With no data, each heading ends in its "none" text. Otherwise the heading gets an empty
        // suffix and the stored text follows on its own lines, so three exits give one heading
        // plus three lines.
        sb.append("Encerramentos recentes: ").append(if (exit.isNullOrBlank()) "nenhum registro" else "").append('\n')
        if (!exit.isNullOrBlank()) sb.append(exit).append('\n')
        sb.append("Último erro do app: ").append(if (crash.isNullOrBlank()) "nenhum" else "").append('\n')
        if (!crash.isNullOrBlank()) sb.append(crash).append('\n')
        sb.append("Versão: ").append(AppConfig.versionName)
        return sb.toString()
    }

    @RequiresApi(30)
    private object Api30 {
        fun captureExitReasons(ctx: Context) {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            // Só os 3 encerramentos mais recentes.
            val list = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 3)
            if (list.isEmpty()) return
            val sb = StringBuilder()
            for (r in list) {
                sb.append(TimeFmt.dateTime(r.timestamp)).append(" · ")
                    .append(reasonLabel(r.reason))
                sb.append(" · memória: ").append(r.rss / 1024).append(" MB")
                // Each description is cut to 160 characters. The trim below drops the final
                // newline.
                if (!r.description.isNullOrBlank()) sb.append(" · ").append(r.description.take(160))
                sb.append('\n')
            }
            prefs(ctx).edit().putString(KEY_LAST_EXIT, sb.toString().trim()).commit()
        }

        /**
         * Unlisted reasons, REASON_UNKNOWN among them, show as their raw numeric code.
         */
        private fun reasonLabel(reason: Int): String = when (reason) {
            ApplicationExitInfo.REASON_EXIT_SELF       -> "fechado pelo próprio app"
            ApplicationExitInfo.REASON_SIGNALED        -> "encerrado por sinal do sistema"
            ApplicationExitInfo.REASON_LOW_MEMORY      -> "sem memória"
            ApplicationExitInfo.REASON_CRASH           -> "falha do app"
            ApplicationExitInfo.REASON_CRASH_NATIVE    -> "falha nativa (player)"
            ApplicationExitInfo.REASON_ANR             -> "app sem responder"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "falha ao iniciar"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE-> "permissão alterada"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "uso excessivo de recurso"
            ApplicationExitInfo.REASON_USER_REQUESTED  -> "fechado pelo usuário"
            ApplicationExitInfo.REASON_USER_STOPPED    -> "parado pelo usuário"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "processo do sistema caiu"
            ApplicationExitInfo.REASON_OTHER           -> "outro motivo"
            else -> "código $reason"
        }
    }
}
