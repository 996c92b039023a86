/*
 * A slot for the Unity side's config callbacks. It is volatile, so a listener set on one thread is
 * seen by whichever thread calls it. The default only logs at debug level.
 */
package com.devtodev.analytics.unitywrapper

import com.devtodev.analytics.internal.logger.Logger

/**
 * Holds the Unity side's remote-config listener. Until that side sets one, the calls are only
 * logged.
 */
object DTDAnalyticsUnity {
    interface RemoteConfigListener {
        /** status: 1 when the config was received within the wait, 0 when the wait ran out. */
        fun onReceived(status: Int)
        fun onPrepareToChange()
    }

    @Volatile
    var remoteConfigListener: RemoteConfigListener = object : RemoteConfigListener {
        override fun onReceived(status: Int) = Logger.debug("[Unity] remote config received: $status")
        override fun onPrepareToChange() = Logger.debug("[Unity] remote config prepares to change")
    }
}
