package online.ralvafen.deep.ui.chat

/** Bound reference to [ChatViewModel.send] for the send action. */
@Suppress("FunctionNaming")
internal class SendReference(private val receiver: ChatViewModel) : () -> Unit {
    /**
     * Every invocation calls send on the held view model, unfiltered.
     */
    override fun invoke() = receiver.send()
}
