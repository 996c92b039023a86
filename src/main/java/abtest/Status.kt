/*
 * Outcome codes, with failure as 0 and success as 1.
 */
package abtest

enum class Status(val code: Int) {
    Failure(0),
    Success(1);
}
