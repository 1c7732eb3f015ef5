package online.ralvafen.deep.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Both buttons share pendingCallAction, so one call request can hold the pending action at a time.
 */
@Composable
private fun RowScope.ChatScreenActions(
    dismissKeyboard: () -> Unit,
    context: Context,
    onStartVideoCall: () -> Unit,
    videoCallPermissions: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callMicPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    cameraPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    onStartCall: () -> Unit,
    pendingCallAction: MutableState<(() -> Unit)?>,
) {
    // The video call request gets the combined launcher plus separate microphone and camera
    // launchers.
    IconButton(
        onClick = {
            requestVideoCall(
                dismissKeyboard = dismissKeyboard,
                context = context,
                onStartVideoCall = onStartVideoCall,
                videoCallPermissions = videoCallPermissions,
                callMicPermission = callMicPermission,
                cameraPermission = cameraPermission,
                pendingCallAction = pendingCallAction,
            )
        }
    ) {
        Icon(Icons.Rounded.Videocam, contentDescription = "Видеозвонок")
    }
    // The voice call request gets only the microphone launcher, never the camera one.
    IconButton(
        onClick = {
            requestCall(
                dismissKeyboard = dismissKeyboard,
                context = context,
                onStartCall = onStartCall,
                callMicPermission = callMicPermission,
                pendingCallAction = pendingCallAction,
            )
        }
    ) {
        Icon(Icons.Rounded.Call, contentDescription = "Позвонить")
    }
}
