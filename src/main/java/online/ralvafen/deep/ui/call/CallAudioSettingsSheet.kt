/*
 * Shows a bottom sheet with two radio lists, one for the call's output routes and one for its
 * input routes, built from a CallAudioUiState. Each row is marked when it equals the current
 * route, and tapping it only hands that route to the matching callback. The sheet changes no state
 * itself, so the marks move only when the caller passes in a new state.
 */
package online.ralvafen.deep.ui.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.ralvafen.deep.call.CallAudioUiState
import online.ralvafen.deep.call.CallInputRoute
import online.ralvafen.deep.call.CallOutputRoute

@Composable
fun CallAudioSettingsSheet(
    audio: CallAudioUiState,
    onDismiss: () -> Unit,
    onSelectOutput: (CallOutputRoute) -> Unit,
    onSelectInput: (CallInputRoute) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.navigationBarsPadding().padding(bottom = 16.dp)) {
            Text("Звук", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall)
            audio.outputs.forEach { RouteItem(it.label, it == audio.outputRoute) { onSelectOutput(it) } }
            Text("Микрофон", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall)
            audio.inputs.forEach { RouteItem(it.label, it == audio.inputRoute) { onSelectInput(it) } }
        }
    }
}

@Composable
private fun RouteItem(label: String, selected: Boolean, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { RadioButton(selected = selected, onClick = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
