package app.normetor.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formatação de horas, durações e datas para a interface (pt-BR, fuso do aparelho). */
object TimeFmt {

    private val BR = Locale("pt", "BR")

    // SimpleDateFormat is not thread-safe, so each call builds its own.
    private fun fmt(pattern: String, ms: Long): String = SimpleDateFormat(pattern, BR).format(Date(ms))

    /** Hora do relógio: "21:05" ou "9:05 PM". */
    fun clock(ms: Long, h24: Boolean): String = fmt(if (h24) "HH:mm" else "h:mm a", ms)

    /** Duração: "1:02:03" a partir de uma hora, senão "02:03". */
    fun duration(ms: Long): String {
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /** Data: "31/12/2024". */
    fun date(ms: Long): String = fmt("dd/MM/yyyy", ms)

    /** Data e hora: "31/12/2024 21:05". */
    fun dateTime(ms: Long): String = fmt("dd/MM/yyyy HH:mm", ms)

    /** Data de um instante em segundos (epoch), como as datas da conta Xtream. */
    fun epochSecToDate(sec: Long): String = date(sec * 1000)
}
