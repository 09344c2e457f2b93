package app.normetor.util

import android.util.Log

/** Log do app sobre o android.util.Log; [redact] esconde as credenciais das URLs Xtream. */
object AppLog {

    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(tag: String, msg: String, t: Throwable? = null) { Log.w(tag, msg, t) }
    fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }

    // username/password query values, and the user/pass path pair after a stream kind.
    private val QUERY_CREDENTIALS = Regex("(?i)([?&](?:username|password)=)[^&#]*")
    private val PATH_CREDENTIALS = Regex("(?i)/(live|movie|series|timeshift)/[^/?#]+/[^/?#]+/")

    /** Troca usuário e senha por `***` na query e em /live|movie|series|timeshift/usuário/senha/. */
    fun redact(url: String): String =
        url.replace(QUERY_CREDENTIALS, "$1***").replace(PATH_CREDENTIALS, "/$1/***/***/")
}
