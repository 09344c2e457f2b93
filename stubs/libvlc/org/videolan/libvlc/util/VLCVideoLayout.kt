// Stand-in for the native VLC engine, which cannot load on the JVM: it decodes nothing.
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A plain FrameLayout: no video surface is drawn. */
class VLCVideoLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
