/*
 * Maps the two work states to the lowercase strings running and stop.
 */
package jp.valnerio.enumurate

internal enum class WorkManagerStatus(val status: String) {
    RUNNING("running"),
    STOP("stop")
}
