/*
 * Keeps users, their levels and their profiles in memory. Each change is queued on the incoming
 * thread, applied there, then handed to the handler slot Core fills, so handlers run on that
 * thread in call order. Until Core sets a slot, it is an empty lambda and the change is applied
 * with no one told.
 */
package com.devtodev.analytics.internal.managers

import com.devtodev.analytics.internal.domain.Project
import com.devtodev.analytics.internal.domain.User
import com.devtodev.analytics.internal.queue.QueueManager

/**
 * Holds the active project and users. The active user, and its level and profile properties,
 * change only through the calls below, each run on the incoming queue and handed on to the
 * handler that Core registers.
 */
class StateManager : IStateManager {
    override val activeProject = Project(1)
    /**
     * Starts with one user at idKey 1, level 1; lastIdKey follows it so the first added user gets
     * 2.
     */
    private val users = mutableListOf(User(1, "", 1))
    private var lastIdKey = 1L
    /**
     * Keyed by idKey, so a user's properties stay with it across switches.
     */
    private val profiles = mutableMapOf<Long, Map<String, Any>>()

    /**
     * Volatile because it is written on the incoming thread and read from other threads, such as
     * AbTestConfigService's callers.
     */
    @Volatile
    override var activeUser: User = users.first()
        private set
    val profile: Map<String, Any>
        get() = profiles[activeUser.idKey] ?: emptyMap()

    var userChangeHandler: (User) -> Unit = {}
    var usersRemovedListener: (List<Long>) -> Unit = {}
    var levelChangeTask: () -> Unit = {}
    var profileChangeTask: () -> Unit = {}

    /** Makes the user with this id active (a new one is added) and hands on the previous user. */
    fun setActiveUser(userId: String) = QueueManager.runIncoming {
        val previous = activeUser
        // A known userId reuses its User; a new one gets the next idKey and level 1. For example,
        // the first new user gets idKey 2.
        activeUser = users.find { it.userId == userId } ?: User(++lastIdKey, userId, 1).also { users.add(it) }
        // Identity compare: setting the already active user calls no handler.
        if (activeUser !== previous) userChangeHandler(previous)
    }

    fun removeUsers(userIds: List<String>) = QueueManager.runIncoming {
        val removed = users.filter { it.userId in userIds }
        users.removeAll(removed)
        // Called even when nothing matched, with an empty list.
        usersRemovedListener(removed.map { it.idKey })
    }

    fun setLevel(level: Int) = QueueManager.runIncoming {
        activeUser.level = level
        levelChangeTask()
    }

    fun setProfile(properties: Map<String, Any>) = QueueManager.runIncoming {
        // Copied with toMap, so later changes to the caller's map don't reach the stored profile.
        profiles[activeUser.idKey] = properties.toMap()
        profileChangeTask()
    }
}
