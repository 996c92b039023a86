/*
 * Read-only views over the state manager and the device settings; userLevel and getParameters
 * follow whichever user is active at the moment of the call.
 */
package com.devtodev.analytics.internal.services

import app.version.ScreenSize
import com.devtodev.analytics.internal.managers.StateManager
import java.util.Locale

class UserService(private val stateManager: StateManager) {
    val userLevel: Int
        get() = stateManager.activeUser.level
}

class PeopleService(private val stateManager: StateManager) {
    /** The active user's profile properties; the flag is the caller's and changes nothing here. */
    fun getParameters(@Suppress("UNUSED_PARAMETER") actual: Boolean): Map<String, Any> = stateManager.profile
}

/**
 * The device and project settings: the screen size (inches) the host gives, the JVM's language
 * and whether users are counted.
 */
class ProjectService(val deviceResolution: ScreenSize, private val userCounting: Boolean) {
    class DeviceConstants(val language: String)

    /**
     * The language is read once, when the service is built; a later change to the JVM default
     * locale isn't seen.
     */
    val deviceConstants = DeviceConstants(Locale.getDefault().language)

    fun isUserCounting(): Boolean = userCounting
}
