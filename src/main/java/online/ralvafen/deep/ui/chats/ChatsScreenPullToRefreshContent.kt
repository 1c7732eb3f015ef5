/*
 * Chooses one of three bodies for the chats screen from the current ChatsUiState: a centred
 * spinner, an empty-state hint, or a filter field above the conversation list. The class keeps its
 * inputs as constructor fields and draws them in invoke. Reading state.value inside invoke makes
 * the body recompose when the UI state changes. filtered, however, is a plain list fixed at
 * construction, so text typed into listFilter reaches the list only when the caller builds a new
 * instance with a new filtered list.
 */
package online.ralvafen.deep.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.ralvafen.deep.data.ConversationDto
import online.ralvafen.deep.ui.components.deepAppear
import online.ralvafen.deep.ui.theme.deepAccent
import online.ralvafen.deep.ui.theme.deepMuted
import online.ralvafen.deep.ui.theme.deepText

/**
 * Завершающий дочерний элемент [androidx.compose.material3.pulltorefresh.PullToRefreshBox]: загрузка, пустое состояние или список.
 */
internal class ChatsScreenPullToRefreshContent(
    private val state: State<ChatsUiState>,
    private val filtered: List<ConversationDto>,
    private val vm: ChatsViewModel,
    private val onOpenChat: (String, String) -> Unit,
    private val listFilter: MutableState<String>,
) {
    /**
     * Draws the body with no return value. Branches are checked in order, and the first one that
     * matches wins.
     */
    @Composable
    fun invoke(boxScope: BoxScope) {
        // A spinner shows only when loading coincides with an empty conversation list. With
        // loading=true and 3 conversations, the first two branches fail and the list stays on
        // screen during the reload.
        when {
            state.value.loading &&
                state.value.conversations.isEmpty() -> {
                Box(
                    Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = deepAccent,
                    )
                }
            }

            // Reached only when loading is false and there are no conversations. The filter field
            // is not shown here, so no filter text can be entered while the list is empty.
            state.value.conversations.isEmpty() -> {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(32.dp)
                        .deepAppear(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Пока нет чатов",
                        color = deepText,
                        style = MaterialTheme.typography.titleMedium,
                    )

                    Spacer(
                        Modifier
                            .height(8.dp),
                    )

                    Text(
                        "Нажми + чтобы найти по @username или email",
                        color = deepMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            else -> {
                Column(
                    Modifier
                        .fillMaxSize(),
                    verticalArrangement =
                        Arrangement
                            .Top,
                    horizontalAlignment =
                        Alignment
                            .Start,
                ) {
                    // Each keystroke is written straight into listFilter, which the caller owns.
                    // The same state object is passed to ChatsFieldTrailingIcon, so the icon sees
                    // the current filter text.
                    OutlinedTextField(
                        value =
                            listFilter
                                .value,
                        onValueChange =
                            { listFilter.value = it },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = 8.dp,
                                ),
                        placeholder = { ChatsSearchPlaceholder() },
                        leadingIcon = { ChatsSearchLeadingIcon() },
                        trailingIcon = ChatsFieldTrailingIcon(listFilter),
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                        colors = outlinedFieldColors(),
                    )

                    // An empty filtered list here gives a no-match message instead of the
                    // empty-chats hint, because conversations is already known to be non-empty in
                    // this branch. The filter field stays above it so the text can be changed.
                    if (filtered.isEmpty()) {
                        Text(
                            "Ничего не нашли",
                            modifier = Modifier.padding(24.dp),
                            color = deepMuted,
                        )
                    } else {
                        // contentPadding adds 88dp of empty space after the last row, inside the
                        // scrollable area. This lets the final conversation scroll up past the
                        // bottom edge by that amount.
                        LazyColumn(
                            Modifier
                                .fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 88.dp),
                        ) {
                            // Rows are keyed by conversation.id, so a row's state follows its
                            // conversation when the list is reordered or filtered. Keys must be
                            // unique, so two conversations with the same id would make the lazy
                            // list fail. The index passed on is the position in filtered, not in
                            // state.value.conversations.
                            itemsIndexed(
                                filtered,
                                key = { _, conversation -> conversation.id },
                            ) { index, conversation ->
                                ChatsListItem(
                                    index,
                                    conversation,
                                    vm,
                                    onOpenChat,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
