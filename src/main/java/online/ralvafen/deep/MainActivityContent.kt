/*
 * Builds the app's main screen around the shared call manager. It collects that manager's call
 * state, error and audio state, hosts the navigation graph inside a scaffold with a snackbar, and
 * overlays the call audio settings sheet. Before accepting a call or opening the audio sheet, it
 * asks for whichever runtime permissions are still missing (Bluetooth connect, microphone or
 * camera). Effects keyed on the call state dismiss the keyboard, hide the sheet once the call goes
 * idle, and request Bluetooth access while a call is in progress.
 */
package online.ralvafen.deep

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.ralvafen.deep.call.CallPermissions
import online.ralvafen.deep.call.CallUiState
import online.ralvafen.deep.ui.call.CallAudioSettingsSheet
import online.ralvafen.deep.ui.util.rememberDismissKeyboard

@Composable
fun MainActivityContent(activity: MainActivity) {
    val app = DeepApp.getInstance()
    val callManager = app.callManager
    val callState by callManager.state.collectAsState()
    val callError by callManager.error.collectAsState()
    val callAudio by callManager.callAudio.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // This flag alone does not show the sheet; the sheet also needs a non-idle call state at the
    // bottom of this function.
    var showCallAudioSettings by remember { mutableStateOf(false) }
    val dismissKeyboard = rememberDismissKeyboard()

    // Runs on first composition and again on every call-state change, so the keyboard is dismissed
    // on each transition.
    LaunchedEffect(callState) {
        dismissKeyboard()
        if (callState is CallUiState.Idle) showCallAudioSettings = false
    }

    // Used when the user taps to open audio settings: a grant refreshes the devices and then opens
    // the sheet, while a denial leaves the sheet closed.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            callManager.refreshCallAudioDevices()
            showCallAudioSettings = true
        }
    }
    // Used for the automatic request made during a call, so a grant only refreshes the devices and
    // never opens the sheet.
    val bluetoothRuntimePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) callManager.refreshCallAudioDevices()
    }

    // Ask for Bluetooth access once a call is active so headset routes can be listed.
    LaunchedEffect(callState) {
        if (callState !is CallUiState.Idle &&
            CallPermissions.needsBluetoothConnect() &&
            !CallPermissions.hasBluetoothConnect(activity)
        ) {
            bluetoothRuntimePermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    val incomingPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) callManager.acceptIncoming()
    }
    // Only the missing permissions are launched, so the results map can lack a key.
    val incomingCallPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val audioOk = results[Manifest.permission.RECORD_AUDIO] ?: CallPermissions.hasMic(activity)
        val cameraOk = results[Manifest.permission.CAMERA] ?: CallPermissions.hasCamera(activity)
        if (audioOk && cameraOk) callManager.acceptIncoming()
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // error cleared. If a new error arrives first, this effect restarts and the pending clearError
    // never runs.
    LaunchedEffect(callError) {
        callError?.let {
            snackbarHostState.showSnackbar(it)
            callManager.clearError()
        }
    }

    // Opens the sheet directly when Bluetooth connect is not needed or already granted; otherwise
    // the sheet opens only from the permission callback.
    fun openCallAudioSettings() {
        if (CallPermissions.needsBluetoothConnect() &&
            !CallPermissions.hasBluetoothConnect(activity)
        ) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            showCallAudioSettings = true
        }
    }

    // Video calls need both microphone and camera; audio calls only the microphone.
    fun acceptCall() {
        // Any state other than an incoming video call, including an incoming audio call, falls
        // through to the microphone-only path.
        val incoming = callState as? CallUiState.Incoming
        if (incoming != null && incoming.video) {
            val missing = CallPermissions.missingForVideo(activity)
            if (missing.isEmpty()) {
                callManager.acceptIncoming()
            } else {
                incomingCallPermissionLauncher.launch(missing)
            }
        } else if (CallPermissions.hasMic(activity)) {
            callManager.acceptIncoming()
        } else {
            incomingPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
        ) {
            // At widths below 420dp the camera toggle is passed to the navigation host instead.
            // For example, 400dp gives allowCameraQuickRow false and showCallCameraToggle true.
            val allowCameraQuickRow = maxWidth >= 420.dp
            DeepNavHost(
                onStartOutgoingCall = { userId, video ->
                    callManager.startOutgoingCall(userId, video)
                },
                onOpenCallAudioSettings = { openCallAudioSettings() },
                onAcceptCall = { acceptCall() },
                onToggleMute = { callManager.toggleMute() },
                onToggleCamera = { callManager.toggleCamera() },
                onSwitchCamera = { callManager.switchCamera() },
                showCallCameraToggle = !allowCameraQuickRow,
            )
        }
    }

    // The sheet shows only during a call. The flag is reset when the call ends.
    if (showCallAudioSettings && callState !is CallUiState.Idle) {
        // Route changes go straight to the call manager; dismissing the sheet only clears the
        // local flag.
        CallAudioSettingsSheet(
            audio = callAudio,
            onDismiss = { showCallAudioSettings = false },
            onSelectOutput = { route -> callManager.setCallOutputRoute(route) },
            onSelectInput = { source -> callManager.setCallInputRoute(source) },
        )
    }
}
