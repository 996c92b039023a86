/*
 * Base for the rows Repository keeps. idKey is assigned on insert when it is not positive. toList
 * gives the row's columns, and updateData takes them from another model during an update.
 */
package com.devtodev.analytics.internal.domain

import com.devtodev.analytics.internal.storage.EventParam
import database.ColumnFilter

/**
 * A stored row: its id and its columns as named values.
 */
abstract class DbModel {
    abstract var idKey: Long
    abstract fun getModelColumnsTypes(): List<ColumnFilter>
    abstract fun toList(): List<EventParam>
    abstract fun updateData(eventParams: MutableList<EventParam>)
}
