/*
 * Creates one DelayedTimer per given delay at construction and returns those same two instances as
 * the primary and secondary timers.
 */
package abtest.audience

class DoubleRange(
    delay: Double,
    secondaryDelay: Double
) : TimerProvider {
    private val lower = DelayedTimer(delay)
    private val upper = DelayedTimer(secondaryDelay)

    override fun getPrimaryTimer(): StoppableTimer {
        return lower
    }

    override fun getSecondaryTimer(): StoppableTimer {
        return upper
    }
}
