/*
 * Name-value pairs for rows and queries; Repository matches rows on params named "_id" that hold
 * an IdValue.
 */
package com.devtodev.analytics.internal.storage

import database.QueryValue

/**
 * One named column value of a row, or one condition of a query.
 */
class EventParam(val name: String, var value: QueryValue)

/**
 * Returns the first param with that name, or null if there is none.
 */
fun List<EventParam>.containsName(name: String): EventParam? = firstOrNull { it.name == name }
