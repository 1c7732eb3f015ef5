// Stand-in for the WebRTC engine (org.webrtc): the members the app calls, no media.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    /**
     * Declares no callbacks, unlike WebRTC's onFirstFrameRendered and onFrameResolutionChanged.
     */
    public interface RendererEvents {}
}
