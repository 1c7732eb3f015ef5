/*
 * Provides the chat top bar's back button as a slot lambda. A tap dismisses the keyboard before
 * calling onBack.
 */
package online.ralvafen.deep.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun ChatScreenBackButton(
    dismissKeyboard: () -> Unit,
    onBack: () -> Unit,
) {
    IconButton(
        onClick = { leaveChat(dismissKeyboard, onBack) }
    ) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
    }
}

internal fun TopBarNavigation(dismissKeyboard: () -> Unit, onBack: () -> Unit): @Composable () -> Unit =
    { ChatScreenBackButton(dismissKeyboard, onBack) }

/**
 * The keyboard is dismissed before onBack so it is closed before the screen is left.
 */
internal fun leaveChat(dismissKeyboard: () -> Unit, onBack: () -> Unit) {
    dismissKeyboard()
    onBack()
}
