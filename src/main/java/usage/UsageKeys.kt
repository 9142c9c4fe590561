/*
 * Key under which UsageDataStore keeps the total connected time.
 */
package usage

object UsageKeys { const val duration = "duration" }
