/*
 * Requests offers with the received user data, then handles a null event only while no experiment
 * marker is stored.
 */
package abtest2

import model.UserData

class UserDataListener(private val controller: ABTestController) : (UserData) -> Unit {
    override fun invoke(userData: UserData) {
        controller.requestOffers(userData)
        if (controller.involvedExperimentsService.getState() == null) {
            controller.handleEvent(null)
        }
    }
}
