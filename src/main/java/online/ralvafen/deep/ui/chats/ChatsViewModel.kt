/*
 * Loads the conversation list once on creation and again on each refresh, keeping loading true
 * while a request runs. An IOException is swallowed: loading ends and the previous list stays.
 */
package online.ralvafen.deep.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.ralvafen.deep.data.ApiClient
import online.ralvafen.deep.data.ConversationDto
import java.io.IOException

/**
 * loading starts true, so the very first state already reports a load before init's refresh runs.
 */
data class ChatsUiState(val loading: Boolean = true, val conversations: List<ConversationDto> = emptyList())

class ChatsViewModel(private val api: ApiClient) : ViewModel() {
    private val _state = MutableStateFlow(ChatsUiState())
    val state: StateFlow<ChatsUiState> = _state

    init {
        refresh()
    }

    /** Reloads the conversations; a failed load keeps the ones already shown. */
    fun refresh() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val loaded = try {
                withContext(Dispatchers.IO) { api.conversations() }
            } catch (e: IOException) {
                null
            }
            // loaded is null only after an IOException, and then the old list is kept; other
            // exceptions are not caught here.
            _state.update { it.copy(loading = false, conversations = loaded ?: it.conversations) }
        }
    }
}
