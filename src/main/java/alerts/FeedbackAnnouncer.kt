package alerts

import android.content.Context
import android.widget.Toast
import messages.FeedbackMessage

object FeedbackAnnouncer {
    /** Shows the message as a Toast, which screen readers read out. */
    fun announce(context: Context, message: FeedbackMessage) =
        Toast.makeText(context, message.text, Toast.LENGTH_SHORT).show()
}
