// Stand-in for the native VLC engine, which cannot load on the JVM: it decodes nothing.
package org.videolan.libvlc

import android.content.Context

/** Holds the engine options; nothing is started. */
class LibVLC(val context: Context, val options: List<String>) {
    fun release() {}
}
