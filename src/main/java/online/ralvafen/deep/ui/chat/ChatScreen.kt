/*
 * Shows one conversation and wires its user actions to a ChatViewModel created per conversation
 * id. While on screen, the view model's endless poll keeps running, and each error in its state
 * becomes a snackbar that is cleared afterwards. Call, recording and file-pick actions go through
 * activity-result launchers. A call start waits in pendingCallAction until a permission answer
 * arrives, recording starts only on a grant, and a picked file is read lazily inside upload.
 * Messages are drawn newest at the bottom, and the bottom bar swaps to recording controls while
 * state.recording is true.
 */
package online.ralvafen.deep.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import online.ralvafen.deep.BuildConfig
import online.ralvafen.deep.DeepApp
import online.ralvafen.deep.data.ConversationDto
import online.ralvafen.deep.ui.theme.deepAccent
import online.ralvafen.deep.ui.theme.deepSurfaceHigh
import online.ralvafen.deep.ui.theme.deepText
import online.ralvafen.deep.ui.util.rememberDismissKeyboard

@Composable
fun ChatScreen(conversation: ConversationDto, onBack: () -> Unit, onStartCall: (String, Boolean) -> Unit) {
    val context = LocalContext.current
    // Keyed by conversation id, so each conversation keeps its own view model and opening another
    // one builds a fresh one instead of reusing the previous messages. The factory runs only when
    // no instance exists yet for that key; its cache directory is where voice recordings are
    // written.
    val vm = viewModel(key = conversation.id) {
        ChatViewModel(DeepApp.getInstance().api, conversation.id, context.cacheDir)
    }
    val state = vm.state.collectAsState()
    val showAttach = remember { mutableStateOf(false) }
    // Holds the call start that is waiting for a permission answer. It is handed to the top bar
    // together with the permission launchers, and onCallPermission either runs it or drops it.
    val pendingCallAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val dismissKeyboard = rememberDismissKeyboard()
    val snackbarHostState = remember { SnackbarHostState() }
    // A grant runs the waiting call; either way it is no longer pending.
    val onCallPermission = { granted: Boolean ->
        if (granted) pendingCallAction.value?.invoke()
        pendingCallAction.value = null
    }
    // The video request counts as granted only when every asked permission was granted. With the
    // microphone granted and the camera denied, the pending call is dropped.
    val videoCallPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onCallPermission(it.values.all { granted -> granted })
    }
    // Both single-permission launchers share onCallPermission, so whichever one the top bar fires,
    // its answer settles the same pending action.
    val callMicPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onCallPermission)
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onCallPermission)
    // A denied microphone leaves the screen as it was, and nothing records.
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) vm.startRecording()
    }
    // The sheet closes on every result, and a cancelled pick gives a null uri and uploads nothing.
    // The stream is opened only when upload calls the read lambda, which runs on the IO dispatcher
    // inside the view model.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        showAttach.value = false
        if (uri != null) vm.upload(displayName(context, uri)) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
    }

    // poll never returns on its own; the effect cancels it when the screen leaves composition or
    // vm changes.
    LaunchedEffect(vm) { vm.poll() }
    // Keyed by the error text. showSnackbar suspends until the snackbar goes, then the error is
    // cleared. Clearing reruns the effect with null, which does nothing, and lets a later
    // identical error show again.
    LaunchedEffect(state.value.error) {
        state.value.error?.let {
            snackbarHostState.showSnackbar(it)
            vm.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopBarContent(
                conversation.title, conversation.peerId.isNotEmpty(), state, BuildConfig.DEBUG, dismissKeyboard, onBack, context,
                { onStartCall(conversation.peerId, true) }, videoCallPermissions, callMicPermission, cameraPermission,
                { onStartCall(conversation.peerId, false) }, pendingCallAction,
            )()
        },
        bottomBar = {
            if (state.value.recording) {
                // Replaces the normal input bar for the whole recording. Cancel stops and deletes
                // the file; send stops and uploads it.
                Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { vm.stopRecording(send = false) }) { Icon(Icons.Filled.Delete, contentDescription = "Отменить запись") }
                    Text("Идёт запись…", Modifier.weight(1f), color = deepText)
                    IconButton(onClick = { vm.stopRecording(send = true) }) {
                        Icon(Icons.Filled.Send, contentDescription = "Отправить запись", tint = deepAccent)
                    }
                }
            } else {
                ChatScreenBar(vm, context, recordPermission, showAttach, state)
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        // Reversed, so the newest message sits at the bottom and stays in view.
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            reverseLayout = true,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // asReversed gives a reversed view, so the newest message is item 0 and reverseLayout
            // draws it at the bottom. Keying by id keeps rows matched when each poll replaces the
            // whole list.
            items(state.value.messages.asReversed(), key = { it.id }) { message ->
                Box(Modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    // A message without text is a file message and shows its file name after a
                    // clip sign.
                    Text(
                        message.text ?: "📎 ${message.file}",
                        color = deepText,
                        modifier = Modifier
                            .background(if (message.mine) deepAccent.copy(alpha = 0.35f) else deepSurfaceHigh, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }

    if (showAttach.value) {
        // Dismissing the sheet only hides it; picking a file also hides it, from the launcher
        // callback.
        ModalBottomSheet(onDismissRequest = { showAttach.value = false }) {
            ListItem(
                headlineContent = { Text("Файл") },
                modifier = Modifier.clickable { pickFile.launch("*/*") }.padding(bottom = 24.dp),
            )
        }
    }
}

private fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "file"
