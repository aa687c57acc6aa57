// Stand-in for libVLC's LibVLC (a video engine, whose native code can't load here): only what the
// camera screen calls.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
