package injection

import feedback.VisualFeedbackViewModel
import javax.inject.Inject

/** What the main screen needs. */
class AppInjector @Inject constructor(val viewModel: VisualFeedbackViewModel)
