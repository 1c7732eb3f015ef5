/*
 * Shows a WebRTC video track in a SurfaceViewRenderer hosted by AndroidView. The factory builds
 * and initializes the renderer once. Update runs on each recomposition: it reapplies the flags and
 * swaps the track sink. onRelease detaches the track and frees the renderer. The attached track is
 * kept in a view tag, so update and onRelease know which sink to remove.
 */
package online.ralvafen.deep.ui.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import online.ralvafen.deep.call.WebRtcFactoryHolder
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// View tag key under which the currently attached track is stored.
private const val TRACK_TAG_KEY = 0x7DEE0001

@Composable
fun WebRtcVideoView(
    track: VideoTrack?,
    mirror: Boolean,
    modifier: Modifier = Modifier
) {
    // remember keeps the shared EGL context read once for this composition, and the factory reuses
    // it.
    val eglContext = remember { WebRtcFactoryHolder.eglBase.eglBaseContext }

    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // Init must run before any sink is added; null means no renderer event callback is
                // given.
                init(eglContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                setMirror(mirror)
                // A media-overlay surface sits above another SurfaceView but stays behind the
                // window's own content.
                setZOrderMediaOverlay(true)
                setZOrderOnTop(false)
                holder.setFormat(android.graphics.PixelFormat.TRANSLUCENT)
                // Don't intercept touches from the parent Compose layer.
                setClickable(false)
                setFocusable(false)
                setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            }
        },
        modifier = modifier,
        onRelease = { view ->
            // Detach the track and free the renderer when the view is discarded.
            val existing = view.getTag(TRACK_TAG_KEY) as? VideoTrack
            existing?.removeSink(view)
            view.setTag(TRACK_TAG_KEY, null)
            view.release()
        },
        update = { view ->
            view.setMirror(mirror)
            view.setZOrderMediaOverlay(true)
            view.setZOrderOnTop(false)
            view.setClickable(false)
            view.setFocusable(false)
            val currentTrack = view.getTag(TRACK_TAG_KEY) as? VideoTrack
            if (currentTrack !== track) {
                // Identity comparison: the same track instance changes nothing, so recompositions
                // never add it twice. The old sink is removed first so two tracks never feed one
                // view. A null track leaves the view with no sink.
                currentTrack?.removeSink(view)
                view.setTag(TRACK_TAG_KEY, track)
                track?.addSink(view)
            }
        }
    )
}
