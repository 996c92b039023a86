/*
 * Exposes a report item's code beside its JSON text, both read-only.
 */
package report

/**
 * An item of the report: its code and its JSON text.
 */
interface JsonItem {
    val code: String
    val json: String
}
