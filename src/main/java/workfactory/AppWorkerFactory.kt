/*
 * Local name for Hilt's worker factory, which builds workers with injected dependencies.
 */
package workfactory

typealias AppWorkerFactory = androidx.hilt.work.HiltWorkerFactory
