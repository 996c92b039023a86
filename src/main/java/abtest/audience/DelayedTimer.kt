package abtest.audience

import java.util.Timer
import java.util.TimerTask

/**
 * Calls stopTimer once after delaySeconds, e.g. 1.5 becomes 1500 ms; fractions of a millisecond
 * are truncated.
 */
class DelayedTimer(override val delaySeconds: Double) : StoppableTimer {
    private var timerTask: TimerTask? = null
    private var startTime: Long? = null

    override fun start(stopTimer: () -> Unit) {
        // A restart cancels the pending task, so only the latest start fires.
        timerTask?.cancel()
        timerTask = null
        val timer = Timer(true)
        val duration = (delaySeconds * 1000).toLong()
        val task = object : TimerTask() {
            override fun run() {
                stopTimer()
            }
        }
        timer.schedule(task, duration)
        timerTask = task
        startTime = System.currentTimeMillis()
    }

    /**
     * Based only on elapsed time since start; stop() makes it false.
     */
    override fun isRunning(): Boolean {
        val start = startTime ?: return false
        val elapsed = System.currentTimeMillis() - start
        val duration = (delaySeconds * 1000).toLong()
        return elapsed < duration
    }

    override fun stop() {
        timerTask?.cancel()
        timerTask = null
        startTime = null
    }
}
