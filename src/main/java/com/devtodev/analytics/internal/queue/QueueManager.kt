/*
 * Serializes the module's state changes onto one daemon thread, which doesn't keep the JVM alive
 * once main ends.
 */
package com.devtodev.analytics.internal.queue

import java.util.concurrent.Executors

/**
 * Runs the incoming tasks one after another, in order, on one background thread.
 */
object QueueManager {
    private val incoming = Executors.newSingleThreadExecutor { Thread(it, "incoming").apply { isDaemon = true } }

    fun runIncoming(task: () -> Unit) {
        incoming.execute(task)
    }
}
