/*
 * Reports an outcome, and both arguments default to success with no exception.
 */
package abtest

interface ResultCallback {
    fun onResult(status: Status = Status.Success, exception: Exception? = null)
}
