// Stand-in for the WebRTC engine (org.webrtc): the members the app calls, no media.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context) { super(context); }

    /**
     * Sets nothing up; WebRTC starts its EGL renderer here, and the setters and release below are
     * empty too.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

    public void setScalingType(RendererCommon.ScalingType type) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) {}

    public void release() {}
}
