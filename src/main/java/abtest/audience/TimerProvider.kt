/*
 * Supplies a primary and a secondary timer, either of which may be null.
 */
package abtest.audience

interface TimerProvider {
    fun getPrimaryTimer(): StoppableTimer?
    fun getSecondaryTimer(): StoppableTimer?
}
