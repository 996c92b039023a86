/*
 * Wraps an app event as a JsonItem whose json is the parameter text unchanged; ReportService adds
 * the code.
 */
package com.devtodev.analytics.internal.domain

import report.JsonItem

/**
 * An event of the app: its code and its parameters as JSON text.
 */
class EventObject(override val code: String, val eventJson: String) : JsonItem {
    override val json: String
        get() = eventJson
}
