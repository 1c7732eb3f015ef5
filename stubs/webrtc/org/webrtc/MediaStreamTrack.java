// Stand-in for the WebRTC engine (org.webrtc): the members the app calls, no media.
package org.webrtc;

public class MediaStreamTrack {
    MediaStreamTrack(String id) {}

    /**
     * Changes nothing and always returns true, unlike WebRTC, which toggles the native track.
     */
    public boolean setEnabled(boolean enabled) { return true; }

    public void dispose() {}
}
