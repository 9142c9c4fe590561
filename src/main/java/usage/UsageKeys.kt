package usage

/** Keys of the stored usage values. */
object UsageKeys { const val duration = "duration" }
