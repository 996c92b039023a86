/*
 * Task that calls requestOffers and then handleEvent on the controller, both with null.
 */
package abtest2

class ClearStateTask(private val controller: ABTestController) : () -> Unit {
    override fun invoke() {
        controller.requestOffers(null)
        controller.handleEvent(null)
    }
}
