/*
 * Task that calls requestOffers and handleEvent on the controller with null arguments.
 */
package abtest2

class ResetStateTask(private val controller: ABTestController) : () -> Unit {
    override fun invoke() {
        controller.requestOffers(null)
        controller.handleEvent(null)
    }
}
