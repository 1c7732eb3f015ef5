// Stand-in for the WebRTC engine (org.webrtc): the members the app calls, no media.
package org.webrtc;

public class CameraVideoCapturer {
    public interface CameraSwitchHandler { void onCameraSwitchDone(boolean isFrontCamera); }

    private boolean front;

    public CameraVideoCapturer(boolean front) { this.front = front; }

    /**
     * Flips at once and calls back on the caller's thread, unlike WebRTC, which switches on the
     * camera thread and may report onCameraSwitchError.
     */
    public void switchCamera(CameraSwitchHandler handler) {
        front = !front;
        handler.onCameraSwitchDone(front);
    }
}
