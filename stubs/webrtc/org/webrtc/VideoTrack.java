// Stand-in for the WebRTC engine (org.webrtc): the members the app calls, no media.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    /**
     * Public here and only records sinks; in WebRTC sinks are private and receive frames.
     */
    public final Set<SurfaceViewRenderer> sinks = new LinkedHashSet<>();

    VideoTrack(String id, CameraVideoCapturer capturer) { super(id); }

    public void addSink(SurfaceViewRenderer sink) { sinks.add(sink); }

    public void removeSink(SurfaceViewRenderer sink) { sinks.remove(sink); }
}
