/*
 * Domain rows: a user whose level changes in place, and a project.
 */
package com.devtodev.analytics.internal.domain

class User(val idKey: Long, val userId: String, var level: Int)

class Project(val idKey: Long)
