/*
 * Renders the chat top bar's video-call and voice-call buttons and gates each call on runtime
 * permissions. A tap first dismisses the keyboard, then asks CallPermissions what is granted. If
 * nothing is missing, the call starts at once. Otherwise the start callback is parked in the
 * shared pendingCallAction and a permission launcher is fired, so whatever handles the launcher
 * result can later find the callback to resume.
 */
package online.ralvafen.deep.ui.chat

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.ralvafen.deep.call.CallPermissions

/**
 * The video button is placed before the voice button, and both route through the request functions
 * below rather than starting calls directly.
 */
@Composable
private fun RowScope.ChatScreenActions(
    dismissKeyboard: () -> Unit,
    context: Context,
    onStartVideoCall: () -> Unit,
    videoCallPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    onStartCall: () -> Unit,
    pendingCallAction: MutableState<(() -> Unit)?>,
) {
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

/**
 * Returns a RowScope lambda instead of drawing, so the caller can hand it to a top bar's actions
 * slot; the lambda captures every argument as given.
 */
internal fun TopBarActions(
    dismissKeyboard: () -> Unit,
    context: Context,
    onStartVideoCall: () -> Unit,
    videoCallPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    onStartCall: () -> Unit,
    pendingCallAction: MutableState<(() -> Unit)?>,
): @Composable RowScope.() -> Unit = {
    ChatScreenActions(dismissKeyboard, context, onStartVideoCall, videoCallPermissions, callMicPermission, cameraPermission, onStartCall, pendingCallAction)
}

/**
 * A voice call needs only RECORD_AUDIO, so there is a single check and at most one
 * single-permission request.
 */
internal fun requestCall(
    dismissKeyboard: () -> Unit,
    context: Context,
    onStartCall: () -> Unit,
    callMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCallAction: MutableState<(() -> Unit)?>,
) {
    dismissKeyboard()
    if (CallPermissions.hasMic(context)) {
        onStartCall()
    } else {
        // The callback is stored before launch so it is already in place when the permission
        // result arrives.
        pendingCallAction.value = onStartCall
        callMicPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** Like [requestCall] with the camera too: both missing go to the combined launcher, one to its own. */
internal fun requestVideoCall(
    dismissKeyboard: () -> Unit,
    context: Context,
    onStartVideoCall: () -> Unit,
    videoCallPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCallAction: MutableState<(() -> Unit)?>,
) {
    dismissKeyboard()
    // The result is treated as an array of permission strings, since it is passed straight to the
    // multi-permission launcher.
    val missing = CallPermissions.missingForVideo(context)
    if (missing.isEmpty()) {
        onStartVideoCall()
        return
    }
    // One slot is shared with voice calls, so a newer request overwrites any callback still
    // pending.
    pendingCallAction.value = onStartVideoCall
    when {
        // With more than one missing, for example [CAMERA, RECORD_AUDIO], all go to the combined
        // launcher in one prompt.
        missing.size > 1 -> videoCallPermissions.launch(missing)
        // With exactly one missing, camera goes to its own launcher; any other single entry is
        // requested as RECORD_AUDIO.
        missing[0] == Manifest.permission.CAMERA -> cameraPermission.launch(Manifest.permission.CAMERA)
        else -> callMicPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}
