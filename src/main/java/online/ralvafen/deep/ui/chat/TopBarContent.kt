/*
 * Holds every value the chat top bar needs in one object that can be passed wherever a composable
 * lambda is expected, and draws a Material 3 TopAppBar when invoked. The constructor only stores
 * these values; they are handed on during composition. The permission launchers and the mutable
 * pending-call slot go unchanged to TopBarActions, so that component and the caller that created
 * them share one pending action.
 */
package online.ralvafen.deep.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Context
import online.ralvafen.deep.ui.theme.deepBg

/**
 * Top bar of the chat screen: title with optional presence/telemetry, back
 * navigation and the call actions. Its container is the theme background at
 * 92% opacity.
 */
@Suppress("ComposableNaming", "LongParameterList")
internal class TopBarContent(
    private val title: String,
    private val showPresence: Boolean,
    private val state: State<ChatUiState>,
    private val showPeerTelemetry: Boolean,
    private val dismissKeyboard: () -> Unit,
    private val onBack: () -> Unit,
    private val context: Context,
    private val onStartVideoCall: () -> Unit,
    private val videoCallPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val callMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val onStartCall: () -> Unit,
    private val pendingCallAction: MutableState<(() -> Unit)?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each slot gets a new helper object built from the stored values on every recomposition.
        // The same dismissKeyboard callback goes to both the navigation icon and the actions.
        TopAppBar(
            title = TopBarTitle(title, showPresence, state, showPeerTelemetry),
            navigationIcon = TopBarNavigation(dismissKeyboard, onBack),
            actions = TopBarActions(
                dismissKeyboard,
                context,
                onStartVideoCall,
                videoCallPermissions,
                callMicPermission,
                cameraPermission,
                onStartCall,
                pendingCallAction,
            ),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = deepBg.copy(alpha = 0.92f),
            ),
        )
    }
}
