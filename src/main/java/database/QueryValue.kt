/*
 * Typed values for query params and row columns; Repository reads only IdValue when matching rows,
 * and TextValue may hold null.
 */
package database

/**
 * A column's value in a query or a model's row.
 */
sealed class QueryValue {
    data class IdValue(val value: Long) : QueryValue()
    data class IntValue(val value: Int) : QueryValue()
    data class LongValue(val value: Long) : QueryValue()
    data class BoolValue(val value: Boolean) : QueryValue()
    data class TextValue(val value: String?) : QueryValue()
}
