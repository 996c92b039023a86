/*
 * Fans the host's background and foreground calls out to the registered listeners, in the order
 * they were added.
 */
package com.devtodev.analytics.internal.lifecycle

interface ILifecycle {
    fun onEnterBackground()
    fun onEnterForeground()
}

interface ILifecycleRepository {
    fun addLifeCycleListener(listener: ILifecycle)
}

/**
 * The host tells it when the app goes to the background or comes to the foreground; it tells
 * every listener.
 */
class LifecycleRepository : ILifecycleRepository {
    private val listeners = mutableListOf<ILifecycle>()

    /**
     * No duplicate check: a listener added twice is called twice.
     */
    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners.add(listener)
    }

    fun enterBackground() = listeners.forEach { it.onEnterBackground() }

    fun enterForeground() = listeners.forEach { it.onEnterForeground() }
}
