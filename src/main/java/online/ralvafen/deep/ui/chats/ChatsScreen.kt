/*
 * Lists the user's conversations under a title, with a pull-to-refresh box around content that
 * receives the state, the list already filtered by the search text, and the filter state itself.
 * The filter lives in this composable and is matched against titles on every recomposition. The
 * clear icon and the field colours for that content are also built here. Tapping a row passes the
 * conversation's id and title to onOpenChat.
 */
package online.ralvafen.deep.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.ralvafen.deep.data.ConversationDto
import online.ralvafen.deep.ui.components.ChatAvatar
import online.ralvafen.deep.ui.theme.deepAccent
import online.ralvafen.deep.ui.theme.deepMuted
import online.ralvafen.deep.ui.theme.deepSurfaceHigh
import online.ralvafen.deep.ui.theme.deepText

@Composable
fun ChatsScreen(vm: ChatsViewModel, onOpenChat: (String, String) -> Unit) {
    val state = vm.state.collectAsState()
    val listFilter = remember { mutableStateOf("") }
    // Case-insensitive substring match on the title: the query бОр keeps Борис, and an empty query
    // keeps every conversation.
    val filtered = state.value.conversations.filter { it.title.contains(listFilter.value, ignoreCase = true) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("Чаты", Modifier.padding(16.dp, 12.dp), deepText, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // The first load shows the content's own spinner; later loads show the pull indicator over the list.
        PullToRefreshBox(
            isRefreshing = state.value.loading && state.value.conversations.isNotEmpty(),
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The PullToRefreshBox scope is passed on to the content built from the state, the
            // filtered list and the filter.
            ChatsScreenPullToRefreshContent(state, filtered, vm, onOpenChat, listFilter).invoke(this)
        }
    }
}

@Composable
internal fun ChatsListItem(index: Int, conversation: ConversationDto, vm: ChatsViewModel, onOpenChat: (String, String) -> Unit) {
    // The whole row is the click target; the avatar here never gets an image or the online dot.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onOpenChat(conversation.id, conversation.title) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(conversation.title, null, 48.dp, isOnline = false)
        Spacer(Modifier.width(12.dp))
        Text(conversation.title, color = deepText, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
internal fun ChatsSearchPlaceholder() {
    Text("Поиск", color = deepMuted)
}

@Composable
internal fun ChatsSearchLeadingIcon() {
    Icon(Icons.Rounded.Search, contentDescription = null, tint = deepMuted)
}

/** A clear button while the query is not empty. */
internal fun ChatsFieldTrailingIcon(listFilter: MutableState<String>): (@Composable () -> Unit)? =
    if (listFilter.value.isEmpty()) null else {
        {
            // Emptying the query makes ChatsFieldTrailingIcon return null on the next
            // recomposition, so the button removes itself.
            IconButton(onClick = { listFilter.value = "" }) {
                Icon(Icons.Rounded.Close, contentDescription = "Очистить", tint = deepMuted)
            }
        }
    }

/**
 * The container stays deepSurfaceHigh whether focused or not; only the border and cursor switch to
 * the accent on focus.
 */
@Composable
internal fun outlinedFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = deepAccent,
    unfocusedBorderColor = deepSurfaceHigh,
    focusedContainerColor = deepSurfaceHigh,
    unfocusedContainerColor = deepSurfaceHigh,
    cursorColor = deepAccent,
)
