/*
 * Declares a private enum of avatar presence states, including an in-call state.
 */
package online.ralvafen.deep.ui.components

private enum class AvatarStatus { Offline, Online, InCall }
