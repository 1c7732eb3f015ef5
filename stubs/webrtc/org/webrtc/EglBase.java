// Stand-in for the WebRTC engine (org.webrtc): the members the app calls, no media.
package org.webrtc;

public interface EglBase {
    interface Context {}

    Context getEglBaseContext();

    /**
     * No EGL context is created here, unlike WebRTC.
     */
    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }
}
