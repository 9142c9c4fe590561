package messages

import com.seldazo.accessibilitytester.R

/** Messages told to the user. */
enum class FeedbackMessage(val text: Int) { Announce(R.string.announce), Notify(R.string.notify) }
