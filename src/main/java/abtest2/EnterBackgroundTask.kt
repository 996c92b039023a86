/*
 * Lifecycle steps as plain functions: invoking one stops or starts the facade's activity.
 */
package abtest2

class EnterBackgroundTask(private val facade: AbTestFacade) : () -> Unit {
    override fun invoke() {
        facade.stopActivity()
    }
}

class EnterForegroundTask(private val facade: AbTestFacade) : () -> Unit {
    override fun invoke() {
        facade.startActivity()
    }
}
