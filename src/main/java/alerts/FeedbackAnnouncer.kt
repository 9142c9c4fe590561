/*
 * Shows a feedback message's string resource as a short toast in the given context.
 */
package alerts

import android.content.Context
import android.widget.Toast
import messages.FeedbackMessage

/** Shows messages as toasts. */
object FeedbackAnnouncer {
    fun announce(context: Context, message: FeedbackMessage) =
        Toast.makeText(context, message.text, Toast.LENGTH_SHORT).show()
}
