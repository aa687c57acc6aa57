// Stand-in for libVLC's MediaPlayer (a video engine is not rebuilt): play() decodes nothing. Off
// the main thread it connects to the media's host and port (554, RTSP's, when the address gives
// none), then gives the listener, on the main thread, Opening and then either Buffering and
// Playing, or EncounteredError when nothing answers. stop() and release() end it.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private volatile boolean stopped;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        final Uri uri = media.uri;
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(new Event(Event.Opening, 0));
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort()), 3000);
                    send(new Event(Event.Buffering, 100));
                    send(new Event(Event.Playing, 0));
                } catch (Exception e) {
                    send(new Event(Event.EncounteredError, 0));
                }
            }
        }).start();
    }

    private void send(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped && listener != null) {
                    listener.onEvent(event);
                }
            }
        });
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        stopped = true;
        listener = null;
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int EncounteredError = 266;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }
}
