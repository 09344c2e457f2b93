/*
 * Streams an XMLTV document through a SAX handler whose fields hold the state of the current
 * programme. A programme start tag resets that state, title and desc tags switch where character
 * data goes, and the programme end tag checks the collected values and may emit an EpgProgram.
 * Results are grouped by channel, and each group is sorted by start before returning.
 */
package app.normetor.data.remote

import app.normetor.data.model.EpgProgram
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Streaming SAX parser for XMLTV. Programmes are read as the input arrives and
 * only those starting inside a time window are kept.
 * `Map<channel, List<EpgProgram>>`.
 */
object XmltvParser {

    // ThreadLocal because SimpleDateFormat is not thread-safe.
    private val fmt = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    }
    private val fmtNoTz = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    }

    /** Parse an XMLTV timestamp like `20260703183000 +0300`. */
    fun parseTime(s: String): Long? {
        val t = s.trim()
        if (t.isEmpty()) return null
        return try {
            // A space means a zone offset follows; otherwise only the first 14 characters are
            // read, in the JVM's default time zone. Any parse failure yields null.
            if (t.contains(' ')) fmt.get()!!.parse(t)?.time
            else fmtNoTz.get()!!.parse(t.take(14))?.time
        } catch (_: Exception) { null }
    }

    /** Stream-parse, keeping programmes that start from pastHours before to futureHours after now. */
    fun parse(
        input: InputStream,
        pastHours: Int = 12,
        futureHours: Int = 48,
        now: Long = System.currentTimeMillis(),
    ): Map<String, List<EpgProgram>> {
        // Int hours times a Long constant keeps the math in Long. With the defaults the window
        // runs from now minus 43,200,000 ms to now plus 172,800,000 ms, and both ends are
        // inclusive.
        val minStart = now - pastHours * 3_600_000L
        val maxStart = now + futureHours * 3_600_000L
        val out = HashMap<String, MutableList<EpgProgram>>()

        val handler = object : DefaultHandler() {
            var channel = ""
            var start = 0L
            var stop = 0L
            var hasArchive = false
            var title = StringBuilder()
            var desc = StringBuilder()
            var field = 0            // 1=title, 2=desc
            var inProgramme = false

            override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes) {
                when (qName) {
                    "programme" -> {
                        inProgramme = true
                        channel = attrs.getValue("channel") ?: ""
                        // A missing stop becomes 0 and fails the stop > start check. A missing
                        // start becomes 0, which lies far outside any window around a current now.
                        start = parseTime(attrs.getValue("start") ?: "") ?: 0L
                        stop = parseTime(attrs.getValue("stop") ?: "") ?: 0L
                        // The attribute only has to be present; its value is ignored.
                        hasArchive = attrs.getValue("catchup-id") != null
                        title = StringBuilder(); desc = StringBuilder()
                    }
                    "title" -> if (inProgramme) field = 1
                    "desc" -> if (inProgramme) field = 2
                }
            }

            override fun characters(ch: CharArray, s: Int, n: Int) {
                if (!inProgramme) return
                // SAX may deliver one element's text in several chunks, so the text is appended
                // rather than assigned.
                when (field) { 1 -> title.append(ch, s, n); 2 -> desc.append(ch, s, n) }
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                // Resetting field at the end of title or desc keeps the text of other child
                // elements out of the title and description.
                when (qName) {
                    "title", "desc" -> field = 0
                    "programme" -> {
                        inProgramme = false
                        // With the defaults, a programme starting 13 hours before now is dropped,
                        // and so is one whose stop equals its start.
                        if (channel.isNotEmpty() && stop > start && start in minStart..maxStart) {
                            out.getOrPut(channel) { ArrayList() }.add(
                                EpgProgram(channel, title.toString().trim(),
                                    desc.toString().trim(), start, stop, hasArchive)
                            )
                        }
                    }
                }
            }
        }

        val factory = SAXParserFactory.newInstance().apply {
            // These calls turn off external DTD loading and external entities. Each is wrapped in
            // runCatching, so a parser that rejects a feature is still built.
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }
        // SAX errors and I/O failures from the stream propagate to the caller.
        factory.newSAXParser().parse(input, handler)

        // sort each channel's programmes by start time
        out.values.forEach { list -> if (list.size > 1) list.sortBy { it.start } }
        return out
    }
}
