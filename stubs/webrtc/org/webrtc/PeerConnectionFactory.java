// Stand-in for the WebRTC engine (org.webrtc): the members the app calls, no media.
package org.webrtc;

public class PeerConnectionFactory {
    public MediaStreamTrack createAudioTrack(String id) { return new MediaStreamTrack(id); }

    /**
     * Takes the capturer itself, unlike WebRTC, whose createVideoTrack takes a VideoSource.
     */
    public VideoTrack createVideoTrack(String id, CameraVideoCapturer capturer) { return new VideoTrack(id, capturer); }
}
