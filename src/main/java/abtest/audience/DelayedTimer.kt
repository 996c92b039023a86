/*
 * Runs a callback once after delaySeconds on a daemon java.util.Timer, and tracks the start time
 * so isRunning can answer from the clock. Each start replaces the previous timer, and stop cancels
 * it and clears the start time.
 */
package abtest.audience

import java.util.Timer
import java.util.TimerTask

class DelayedTimer(override val delaySeconds: Double) : StoppableTimer {
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var startTime: Long? = null

    override fun start(stopTimer: () -> Unit) {
        // A restart cancels the pending task and its timer thread, so only the latest start fires.
        timer?.cancel()
        timerTask?.cancel()
        timerTask = null
        val timer = Timer(true)
        this.timer = timer
        // The delay is truncated to whole milliseconds: 1.5 s gives 1500 ms.
        val duration = (delaySeconds * 1000).toLong()
        val task = object : TimerTask() {
            override fun run() {
                timer.cancel()
                // The callback runs on the timer's own thread, after the task has cancelled that
                // timer.
                stopTimer()
            }
        }
        timer.schedule(task, duration)
        timerTask = task
        startTime = System.currentTimeMillis()
    }

    override fun isRunning(): Boolean {
        val start = startTime ?: return false
        // Only elapsed wall time is checked, so this turns false once the delay passes, even
        // though startTime is not cleared after firing.
        val elapsed = System.currentTimeMillis() - start
        val duration = (delaySeconds * 1000).toLong()
        return elapsed < duration
    }

    override fun stop() {
        timer?.cancel()
        timerTask?.cancel()
        timerTask = null
        startTime = null
    }
}
