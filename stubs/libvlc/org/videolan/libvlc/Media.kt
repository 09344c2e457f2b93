// Stand-in for the native VLC engine, which cannot load on the JVM: it decodes nothing.
package org.videolan.libvlc

import android.net.Uri

/** A media address and its per-media options; nothing is opened. */
class Media(val libVlc: LibVLC, val uri: Uri) {
    val options = mutableListOf<String>()

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    fun addOption(option: String) {
        options.add(option)
    }

    fun release() {}
}
