/*
 * A restartable timer that calls back after delaySeconds and can be stopped.
 */
package abtest.audience

interface StoppableTimer {
    fun start(stopTimer: () -> Unit)
    fun isRunning(): Boolean
    fun stop()
    val delaySeconds: Double
}
