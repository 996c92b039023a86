/*
 * Callback that passes each received EventObject straight to the controller's handleEvent.
 */
package abtest2

import com.devtodev.analytics.internal.domain.EventObject

class EventListCallback(private val controller: ABTestController) : (EventObject) -> Unit {
    override fun invoke(event: EventObject) {
        controller.handleEvent(event)
    }
}
