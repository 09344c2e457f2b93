// Stand-in for the native VLC engine, which cannot load on the JVM: it decodes nothing.
package org.videolan.libvlc.interfaces

interface IMedia {
    class Track {
        object Type {
            const val Video = 1
        }
    }

    class VideoTrack(val width: Int, val height: Int)
}
