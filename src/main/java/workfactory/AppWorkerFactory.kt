package workfactory

/** Builds the app's Hilt workers with their injected arguments. */
typealias AppWorkerFactory = androidx.hilt.work.HiltWorkerFactory
