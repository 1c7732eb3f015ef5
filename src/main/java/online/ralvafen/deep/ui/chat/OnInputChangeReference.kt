package online.ralvafen.deep.ui.chat

/** Bound reference to [ChatViewModel.onInputChange] for the chat input field. */
@Suppress("FunctionNaming")
internal class OnInputChangeReference(private val receiver: ChatViewModel) : (String) -> Unit {
    /**
     * Forwards every text change unchanged to the held view model.
     */
    override fun invoke(text: String) = receiver.onInputChange(text)
}
