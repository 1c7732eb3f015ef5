/*
 * Draws the chat input bar: an attachment button, a text field bound to the view model's input,
 * and a trailing button that switches between voice recording and sending text. Every button reads
 * the shared ChatUiState and is disabled while an upload is running, and a small spinner is
 * appended during that time. Each edit goes back through onInputChange, and both the keyboard's
 * send key and the send button call send.
 */
package online.ralvafen.deep.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import online.ralvafen.deep.ui.theme.deepAccent
import online.ralvafen.deep.ui.theme.deepSurfaceHigh
import online.ralvafen.deep.ui.theme.deepTextSecondary

/**
 * The bar only sets showAttach to true and only launches the permission launcher, so closing the
 * attachment view and handling the permission result happen in the caller.
 */
@Composable
internal fun ChatScreenBar(
    model: ChatViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    showAttach: MutableState<Boolean>,
    state: State<ChatUiState>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars).only(WindowInsetsSides.Bottom),
            )
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tap here only flips the caller-owned flag; the attachment choices are drawn wherever
        // showAttach is observed.
        IconButton(onClick = { showAttach.value = true }, enabled = !state.value.uploading) {
            Icon(
                Icons.Filled.AttachFile,
                contentDescription = "Attachments",
                tint = deepTextSecondary,
            )
        }
        // Weight 1f gives the field all the width left after the icon buttons. With maxLines 4,
        // longer text scrolls inside the field instead of growing the bar further.
        OutlinedTextField(
            value = state.value.input,
            onValueChange = model::onInputChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Message RalvaFen…") },
            maxLines = 4,
            shape = RoundedCornerShape(20.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { model.send() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = deepAccent,
                unfocusedBorderColor = deepSurfaceHigh,
                focusedContainerColor = deepSurfaceHigh,
                unfocusedContainerColor = deepSurfaceHigh,
                cursorColor = deepAccent,
            ),
        )
        // isBlank treats whitespace-only input such as "  " as empty, so the microphone shows
        // instead of the send button.
        if (state.value.input.isBlank()) {
            // The permission is checked on every tap. If it is missing, this tap only asks for it,
            // and recording does not start until a later tap finds it granted.
            IconButton(
                onClick = {
                    val granted =
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    if (granted) model.startRecording()
                    else launcher.launch(Manifest.permission.RECORD_AUDIO)
                },
                enabled = !state.value.uploading,
            ) {
                Icon(
                    Icons.Filled.Mic,
                    contentDescription = "Voice message",
                    tint = deepTextSecondary,
                )
            }
        } else {
            IconButton(onClick = { model.send() }, enabled = !state.value.uploading) {
                Icon(Icons.Filled.Send, contentDescription = "Send", tint = deepAccent)
            }
        }

        // The spinner is added after the trailing button, so while uploading the weighted text
        // field shrinks by its width plus padding.
        if (state.value.uploading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(22.dp),
                strokeWidth = 2.dp,
                color = deepAccent,
            )
        }
    }
}
